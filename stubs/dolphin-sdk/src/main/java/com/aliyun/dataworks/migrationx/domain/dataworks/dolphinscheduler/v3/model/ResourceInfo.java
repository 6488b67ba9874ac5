// Stand-in for the maker's DolphinScheduler v3 resource reference of a task.
package com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.model;

import lombok.Getter;

@Getter
public class ResourceInfo {
    private String resourceName;
}
