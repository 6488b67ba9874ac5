package com.aliyun.migration.spec.domain.dataworks.node;

/**
 * DataWorks node types this program writes beyond those of the DataWorks spec.
 */
public final class DataWorksNodeTypeUtils {

    private DataWorksNodeTypeUtils() {
    }

    /**
     * Names keep their mixed case, as getName returns them unchanged; renaming a constant changes
     * the type text written.
     */
    public enum CustomCodeProgramType {
        COMPONENT_SQL,
        LINDORM_OLAP,
        ADB_for_MySQL,
        ADB_for_PostgreSQL,
        CLICK_SQL,
        POSTGRESQL,
        Selectdb,
        SQLSERVER,
        MYSQL,
        VIRTUAL,
        LINDORM_SPARK_SQL,
        CONTROLLER_TRAVERSE;

        /** The node type name, the same text as the spec's type of that name. */
        public String getName() {
            return name();
        }
    }
}
