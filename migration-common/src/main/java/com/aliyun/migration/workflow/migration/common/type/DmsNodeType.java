package com.aliyun.migration.workflow.migration.common.type;

/**
 * Node types of DMS task flows.
 */
public enum DmsNodeType {
    NORMAL_SQL,
    DEPENDENCY_CHECK,
    LINDORM_SPARK,
    /** A node that runs nothing; no dedicated convert. */
    VIRTUAL;

    /** The type of that name (case ignored), or null. */
    public static DmsNodeType TypeOf(String type) {
        return EnumNames.find(values(), type);
    }
}
