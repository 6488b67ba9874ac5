/*
 * Registers the DolphinV22DwConverter class by name under a fixed keyword through the supervisor's
 * static register call.
 */
package com.ixvono.migration.transform.dw.dsv2.register;

import com.aliyun.migration.workflow.migration.common.spi.BwmPluginRegisterSupervisor;
import com.ixvono.migration.transform.dw.dsv2.module.DolphinV22DwConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DolphinV22DwConverterRegisterSupervisor implements BwmPluginRegisterSupervisor {
    private static final Logger log = LoggerFactory.getLogger(DolphinV22DwConverterRegisterSupervisor.class);

    @Override
    public String keyword() {
        // This string is both the registration key and the label in the error log.
        return "dolphinv2-dw-converter";
    }

    @Override
    public void register() {
        // Any exception is logged rather than rethrown, so a failed registration does not stop the
        // caller.
        try {
            BwmPluginRegisterSupervisor.register(keyword(), DolphinV22DwConverter.class.getName());
        } catch (Exception e) {
            log.error("failed to register:{} transform error:{}", keyword(), e);
        }
    }
}
