// Stand-in for the maker's DolphinScheduler v3 HIVECLI task parameters.
package com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.hivecli;

import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.model.ResourceInfo;

import java.util.List;

import lombok.Getter;

@Getter
public class HiveCliParameters {
    private String hiveSqlScript;
    private String hiveCliTaskExecutionType;
    private List<ResourceInfo> resourceList;
    private String hiveCliOptions;
}
