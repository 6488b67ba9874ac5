// Stand-in for the maker's DolphinScheduler v3 SHELL task parameters.
package com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.shell;

import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.model.ResourceInfo;

import java.util.List;

import lombok.Getter;

@Getter
public class ShellParameters {
    private String rawScript;
    private List<ResourceInfo> resourceList;
}
