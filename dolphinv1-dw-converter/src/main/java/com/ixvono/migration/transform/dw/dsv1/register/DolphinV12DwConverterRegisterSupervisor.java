/*
 * Registers the DolphinV12DwConverter with the plugin registry by passing this supervisor's
 * keyword and the converter's class name to the static register call, logging any failure instead
 * of rethrowing it.
 */
package com.ixvono.migration.transform.dw.dsv1.register;

import com.aliyun.migration.workflow.migration.common.spi.BwmPluginRegisterSupervisor;
import com.ixvono.migration.transform.dw.dsv1.module.DolphinV12DwConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DolphinV12DwConverterRegisterSupervisor implements BwmPluginRegisterSupervisor {
    private static final Logger log = LoggerFactory.getLogger(DolphinV12DwConverterRegisterSupervisor.class);

    @Override
    public String keyword() {
        // This string is also the key passed to the static register call below.
        return "dolphinv1-dw-converter";
    }

    @Override
    public void register() {
        try {
            BwmPluginRegisterSupervisor.register(this.keyword(), DolphinV12DwConverter.class.getName());
        } catch (Exception e) {
            // Failures are only logged, so callers of register() get no exception.
            log.error("failed to register:{} transform error", this.keyword(), e);
        }
    }


}
