// Stand-in for the maker's DolphinScheduler v3 SPARK task parameters.
package com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.spark;

import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.model.ResourceInfo;

import java.util.List;

import lombok.Getter;

@Getter
public class SparkParameters {
    private String programType;
    private String mainClass;
    private ResourceInfo mainJar;
    private String deployMode;
    private String appName;
    private Integer driverCores;
    private String driverMemory;
    private Integer numExecutors;
    private Integer executorCores;
    private String executorMemory;
    private String mainArgs;
    private String others;
    private String rawScript;
    private List<ResourceInfo> resourceList;
}
