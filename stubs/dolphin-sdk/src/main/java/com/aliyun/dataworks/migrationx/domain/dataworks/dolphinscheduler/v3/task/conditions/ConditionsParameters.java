// Stand-in for the maker's DolphinScheduler v3 CONDITIONS task parameters (the branches taken).
package com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.conditions;

import java.util.List;

import lombok.Getter;

@Getter
public class ConditionsParameters {
    private ConditionResult conditionResult;

    @Getter
    public static class ConditionResult {
        private List<Long> successNode;
        private List<Long> failedNode;
    }
}
