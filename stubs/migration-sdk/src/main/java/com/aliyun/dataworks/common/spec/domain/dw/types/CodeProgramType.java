// Stand-in for the DataWorks spec enum CodeProgramType: the node types the migration parts name.
package com.aliyun.dataworks.common.spec.domain.dw.types;

public enum CodeProgramType {
    CONTROLLER_TRAVERSE,
    CONTROLLER_TRAVERSE_START,
    CONTROLLER_TRAVERSE_END,
    VIRTUAL,
    StarRocks,
    PYODPS,
    EMR_SPARK,
    EMR_SHELL,
    EMR_HIVE,
    EMR_FILE,
    ODPS_SQL,
    SQL_COMPONENT,
    MYSQL,
    DI,
    DIDE_SHELL,
    SUB_PROCESS;

    /** The node type name a DataWorks package carries; the same text as the constant. */
    public String getName() {
        return name();
    }
}
