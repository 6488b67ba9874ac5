package com.aliyun.migration.workflow.migration.common.type;

/**
 * Node types of DataArts (DLF) jobs, named as DataArts exports them.
 */
public enum DataArtsNodeType {
    HiveSQL,
    SparkSQL,
    DWSSQL,
    DLISQL,
    RDSSQL,
    MRSSpark,
    DLISpark,
    Note,
    Shell,
    DLFSubJob,
    Dummy,
    DataQualityMonitor,
    RESTAPI,
    CDMJob,
    Python,
    ForEachJob
}
