// Stand-in for the maker's DolphinScheduler v3 SWITCH task parameters.
package com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.switchtask;

import java.util.List;

import lombok.Getter;

@Getter
public class SwitchParameters {
    private SwitchResult switchResult;

    @Getter
    public static class SwitchResult {
        private List<SwitchResultVo> dependTaskList;
        private Long nextNode;
    }

    @Getter
    public static class SwitchResultVo {
        private String condition;
        private Long nextNode;
    }
}
