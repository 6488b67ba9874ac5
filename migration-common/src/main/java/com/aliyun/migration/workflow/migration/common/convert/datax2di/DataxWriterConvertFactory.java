package com.aliyun.migration.workflow.migration.common.convert.datax2di;

import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;

import java.util.Arrays;

/**
 * The writer converter for a DataX writer name: the one of its DataxType, or DEFAULT's.
 */
public class DataxWriterConvertFactory {
    /** The converters take no settings from the configuration. */
    public DataxWriterConvertFactory(BwmConfiguration bwmConfiguration) {
    }

    public AbstractDataxConverter getWriterConvert(String name) {
        // Matched ignoring case; a null or unknown name gets DEFAULT, so the step type comes from
        // the name.
        return new DataxWriterConverter(Arrays.stream(DataxType.values())
                .filter(type -> type.getWriterName().equalsIgnoreCase(name))
                .findFirst().orElse(DataxType.DEFAULT));
    }
}
