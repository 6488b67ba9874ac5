/*
 * Registers the Dolphin v3 DW converter class name under a fixed keyword, logging any failure
 * instead of throwing it.
 */
package com.ixvono.migration.transform.dw.converter.dsv3.register;

import com.aliyun.migration.workflow.migration.common.spi.BwmPluginRegisterSupervisor;
import com.ixvono.migration.transform.dw.converter.dsv3.module.DolphinV32DwConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DolphinV32DwConverterRegisterSupervisor implements BwmPluginRegisterSupervisor {
    private final static Logger log = LoggerFactory.getLogger(DolphinV32DwConverterRegisterSupervisor.class);
    @Override
    public String keyword() {
        // register() passes this same value as the registration key.
        return "dolphinv3-dw-converter";
    }

    @Override
    public void register() {
        try {
            // The converter is registered by its fully qualified class name, not by an instance.
            BwmPluginRegisterSupervisor.register(keyword(), DolphinV32DwConverter.class.getName());
        }catch (Exception e){
            // The exception is not rethrown, so register() returns normally and its caller cannot
            // see that registration failed.
            log.error("failed to register:{} transform error:{}", keyword(), e);
        }
    }
}
