// Stand-in for the maker's DolphinScheduler v3 MR task parameters.
package com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.mr;

import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.model.ResourceInfo;

import lombok.Getter;

@Getter
public class MapReduceParameters {
    private String mainClass;
    private ResourceInfo mainJar;
    private String appName;
    private String mainArgs;
    private String others;
}
