package com.aliyun.migration.spec.domain.dataworks.node;

/**
 * DataWorks resource file types, by engine and kind.
 */
public enum ResourceFileType {
    EMR_JAR,
    EMR_FILE,
    CDH_JAR,
    CDH_FILE,
    ODPS_PYTHON,
    ODPS_JAR,
    ODPS_ARCHIVE,
    ODPS_FILE;

    /**
     * The constant's name itself; renaming a constant changes the text written.
     */
    public String getName() {
        return name();
    }
}
