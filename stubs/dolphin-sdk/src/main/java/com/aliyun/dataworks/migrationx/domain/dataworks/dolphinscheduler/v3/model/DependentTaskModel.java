// Stand-in for the maker's DolphinScheduler v3 dependent task model.
package com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.model;

import java.util.List;

import lombok.Getter;

@Getter
public class DependentTaskModel {
    private List<DependentItem> dependItemList;
}
