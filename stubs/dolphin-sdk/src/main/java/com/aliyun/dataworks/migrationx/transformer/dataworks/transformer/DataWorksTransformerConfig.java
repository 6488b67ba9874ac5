// Stand-in for the maker's transformer settings; none is loaded in this program, so getConfig() is null.
package com.aliyun.dataworks.migrationx.transformer.dataworks.transformer;

import java.util.Locale;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class DataWorksTransformerConfig {
    private static DataWorksTransformerConfig config;

    private final Locale locale;

    public static DataWorksTransformerConfig getConfig() {
        return config;
    }
}
