package com.aliyun.migration.workflow.migration.common.type;

/**
 * Database types of DMS SQL nodes.
 */
public enum DmsDatasourceType {
    LINDORM_SQL,
    ADB_MYSQL,
    ADB_PG,
    CLICKHOUSE,
    POSTGRESQL,
    SELECTDB,
    SQLSERVER,
    MYSQL;

    /** The type of that name (case ignored), or null. */
    public static DmsDatasourceType of(String type) {
        return EnumNames.find(values(), type);
    }
}
