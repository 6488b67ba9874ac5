package com.aliyun.migration.workflow.migration.common.convert.datax2di;

import lombok.Getter;

/**
 * DataX plugins of the databases a DolphinScheduler DataX task names, with the DI step type each
 * becomes; DEFAULT is DataX's generic RDBMS plugin, whose step type comes from the job's own name.
 */
@Getter
public enum DataxType {
    MYSQL("mysqlreader", "mysqlwriter", "mysql"),
    POSTGRESQL("postgresqlreader", "postgresqlwriter", "postgresql"),
    HIVE("hivereader", "hivewriter", "hive"),
    CLICKHOUSE("clickhousereader", "clickhousewriter", "clickhouse"),
    ORACLE("oraclereader", "oraclewriter", "oracle"),
    SQLSERVER("sqlserverreader", "sqlserverwriter", "sqlserver"),
    /**
     * Its null step type tells the converter to take the type from the DataX name.
     */
    DEFAULT("rdbmsreader", "rdbmswriter", null);

    /**
     * The factories match names ignoring case and take the first constant that matches.
     */
    private final String readName;
    private final String writerName;
    private final String stepType;

    DataxType(String readName, String writerName, String stepType) {
        this.readName = readName;
        this.writerName = writerName;
        this.stepType = stepType;
    }
}
