/*
 * Registers the converter's class name with the plugin framework under a fixed keyword, and logs
 * any failure instead of throwing it.
 */
package com.ixvono.migration.transform.dw.airflow.register;

import com.aliyun.migration.workflow.migration.common.spi.BwmPluginRegisterSupervisor;
import com.ixvono.migration.transform.dw.airflow.module.Ariflow2DolphinV3Converter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ariflow2DolphinV3ConverterRegisterSupervisor implements BwmPluginRegisterSupervisor {

    private static final Logger log = LoggerFactory.getLogger(Ariflow2DolphinV3ConverterRegisterSupervisor.class);

    @Override
    public String keyword() {
        return "airflow-dolphinv3-converter";
    }

    @Override
    public void register() {
        try {
            // Only the class name string is handed over, not an instance.
            BwmPluginRegisterSupervisor.register(keyword(), Ariflow2DolphinV3Converter.class.getName());
        } catch (Exception e) {
            // Every exception is caught here, so a failed registration shows only in this log
            // line, tagged with the keyword.
            log.error("failed to register transform error:{}", keyword(), e);
        }
    }
}
