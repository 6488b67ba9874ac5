// Stand-in for the maker's DolphinScheduler v3 dependent item (one task or workflow depended on).
package com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.model;

import lombok.Getter;

@Getter
public class DependentItem {
    private long definitionCode;
    private long depTaskCode;
}
