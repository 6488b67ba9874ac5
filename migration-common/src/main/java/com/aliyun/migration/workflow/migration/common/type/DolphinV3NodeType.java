package com.aliyun.migration.workflow.migration.common.type;

/**
 * Task types of DolphinScheduler v3.
 */
public enum DolphinV3NodeType {
    PROCEDURE,
    SQL,
    PYTHON,
    CONDITIONS,
    SUB_PROCESS,
    DEPENDENT,
    SHELL,
    SWITCH,
    HTTP,
    SPARK,
    MR,
    HIVECLI,
    DATAX,
    SQOOP,
    SEATUNNEL,
    DYNAMIC;

    /** The type of that name (case ignored), or null. */
    public static DolphinV3NodeType of(String type) {
        return EnumNames.find(values(), type);
    }
}
