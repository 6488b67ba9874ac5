// Stand-in for the maker's DolphinScheduler v3 SUB_PROCESS task parameters.
package com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.subprocess;

import lombok.Getter;

@Getter
public class SubProcessParameters {
    private long processDefinitionCode;
}
