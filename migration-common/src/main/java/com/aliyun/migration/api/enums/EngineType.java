package com.aliyun.migration.api.enums;

/**
 * Target engines named by the setting "workflow.converter.target.engine.type".
 */
public enum EngineType {
    EMR("EMR"),
    CDH("CDH");

    /**
     * Always the same text as the constant's name, as each constant is declared.
     */
    private final String engineName;

    EngineType(String engineName) {
        this.engineName = engineName;
    }

    public String getEngineName() {
        return engineName;
    }
}
