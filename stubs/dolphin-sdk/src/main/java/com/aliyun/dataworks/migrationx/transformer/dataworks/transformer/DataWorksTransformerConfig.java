// Stand-in for the maker's transformer settings; none is loaded in this program, so getConfig() is null.
package com.aliyun.dataworks.migrationx.transformer.dataworks.transformer;

import java.util.Locale;

import lombok.Getter;

@Getter
public class DataWorksTransformerConfig {
    private static DataWorksTransformerConfig config;

    private Locale locale;

    public static DataWorksTransformerConfig getConfig() {
        return config;
    }
}
