/*
 * Registers BwmXlsReader's class name under the keyword "bwm-xls-reader" with the plugin register
 * supervisor.
 */
package com.aliyun.migration.workflow.bwm.xls.reader.register;

import com.aliyun.migration.workflow.bwm.xls.reader.module.BwmXlsReader;
import com.aliyun.migration.workflow.migration.common.spi.BwmPluginRegisterSupervisor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BwmXlsReaderRegister implements BwmPluginRegisterSupervisor {

    private static final Logger log = LoggerFactory.getLogger(BwmXlsReaderRegister.class);

    @Override
    public String keyword() {
        return "bwm-xls-reader";
    }


    public void register() {
        // Any exception from registration is logged and swallowed, so a failed registration never
        // propagates to the caller of register().
        try {

            BwmPluginRegisterSupervisor.register(keyword(), BwmXlsReader.class.getName());

        } catch (Exception e) {
            log.error("failed to register:{} reader error:", keyword(), e);
        }

    }

}
