// Stand-in for the maker's DolphinScheduler task priority enum.
package com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.enums;

import lombok.Getter;

@Getter
public enum Priority {
    HIGHEST(0), HIGH(1), MEDIUM(2), LOW(3), LOWEST(4);

    private final int code;

    Priority(int code) {
        this.code = code;
    }
}
