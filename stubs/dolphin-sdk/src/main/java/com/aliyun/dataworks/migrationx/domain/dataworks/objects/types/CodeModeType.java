// Stand-in for the maker's DataWorks code mode enum (a DI job written as code).
package com.aliyun.dataworks.migrationx.domain.dataworks.objects.types;

import lombok.Getter;

@Getter
public enum CodeModeType {
    CODE("code");

    private final String value;

    CodeModeType(String value) {
        this.value = value;
    }
}
