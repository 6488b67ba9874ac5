package com.aliyun.migration.workflow.migration.common.type;

/**
 * Database types written on converted nodes.
 */
public enum DbType {
    STARROCKS("StarRocks");

    private final String descp;

    DbType(String descp) {
        this.descp = descp;
    }

    public String getDescp() {
        return descp;
    }
}
