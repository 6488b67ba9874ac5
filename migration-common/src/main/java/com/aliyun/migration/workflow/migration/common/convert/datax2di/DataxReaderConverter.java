package com.aliyun.migration.workflow.migration.common.convert.datax2di;

/**
 * DataX reader to DI reader step: a DI reader takes DataX's parameters as they are, its tables and
 * queries in "connection".
 */
public class DataxReaderConverter extends AbstractDataxConverter {

    public DataxReaderConverter(DataxType type) {
        // DEFAULT's null step type lets the DataX name decide it.
        super(type.getStepType());
    }
}
