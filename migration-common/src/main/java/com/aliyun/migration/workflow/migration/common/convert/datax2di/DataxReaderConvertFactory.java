package com.aliyun.migration.workflow.migration.common.convert.datax2di;

import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;

import java.util.Arrays;

/**
 * The reader converter for a DataX reader name: the one of its DataxType, or DEFAULT's.
 */
public class DataxReaderConvertFactory {
    /** The converters take no settings from the configuration. */
    public DataxReaderConvertFactory(BwmConfiguration bwmConfiguration) {
    }

    public AbstractDataxConverter getReaderConvert(String name) {
        // Matched ignoring case; a null or unknown name gets DEFAULT, so the step type comes from
        // the name.
        return new DataxReaderConverter(Arrays.stream(DataxType.values())
                .filter(type -> type.getReadName().equalsIgnoreCase(name))
                .findFirst().orElse(DataxType.DEFAULT));
    }
}
