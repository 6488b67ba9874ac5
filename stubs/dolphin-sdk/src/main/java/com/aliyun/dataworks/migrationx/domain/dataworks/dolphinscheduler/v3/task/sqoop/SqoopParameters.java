// Stand-in for the maker's DolphinScheduler v3 SQOOP task parameters.
package com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.sqoop;

import lombok.Getter;

@Getter
public class SqoopParameters {
    private String jobType;
    private String customShell;
    private String sourceType;
    private String sourceParams;
    private String targetType;
    private String targetParams;
}
