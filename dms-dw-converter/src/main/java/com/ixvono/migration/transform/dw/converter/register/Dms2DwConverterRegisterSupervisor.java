/*
 * Registers the class name of Dms2DwConverter under the keyword "dms-dw-converter" through
 * BwmPluginRegisterSupervisor.
 */
package com.ixvono.migration.transform.dw.converter.register;

import com.aliyun.migration.workflow.migration.common.spi.BwmPluginRegisterSupervisor;
import com.ixvono.migration.transform.dw.converter.module.Dms2DwConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dms2DwConverterRegisterSupervisor implements BwmPluginRegisterSupervisor {
    private final static Logger log = LoggerFactory.getLogger(Dms2DwConverterRegisterSupervisor.class);

    @Override
    public String keyword() {
        return "dms-dw-converter";
    }

    @Override
    public void register() {
        // Any exception is logged and swallowed, so register() returns normally and the converter
        // stays unregistered.
        try {
            BwmPluginRegisterSupervisor.register(keyword(), Dms2DwConverter.class.getName());
        } catch (Exception e) {
            log.error("failed to register:{} transform error:", keyword(), e);
        }
    }
}
