/*
 * Registers the class name of DataArts2DwConverter under the keyword "dataarts-dw-converter"
 * through BwmPluginRegisterSupervisor.
 */
package com.ixvono.migration.transform.dw.converter.dataarts.register;

import com.aliyun.migration.workflow.migration.common.spi.BwmPluginRegisterSupervisor;
import com.ixvono.migration.transform.dw.converter.dataarts.module.DataArts2DwConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataArts2DwConverterRegisterSupervisor implements BwmPluginRegisterSupervisor {
    private static final Logger log = LoggerFactory.getLogger(DataArts2DwConverterRegisterSupervisor.class);

    @Override
    public String keyword() {
        return "dataarts-dw-converter";
    }

    @Override
    public void register() {
        // A failure is logged, not rethrown, so register() returns normally and the converter
        // simply stays unregistered.
        try {
            BwmPluginRegisterSupervisor.register(keyword(), DataArts2DwConverter.class.getName());
        } catch (Exception e) {
            log.error("failed to register:{} transform error", keyword(), e);
        }
    }
}
