// Stand-in for the maker's DolphinScheduler v3 PYTHON task parameters.
package com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.python;

import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.model.ResourceInfo;

import java.util.List;

import lombok.Getter;

@Getter
public class PythonParameters {
    private String rawScript;
    private List<ResourceInfo> resourceList;
}
