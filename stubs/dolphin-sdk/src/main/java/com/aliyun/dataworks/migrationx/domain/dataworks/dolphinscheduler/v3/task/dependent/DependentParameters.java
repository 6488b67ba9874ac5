// Stand-in for the maker's DolphinScheduler v3 dependence of a DEPENDENT or CONDITIONS task.
package com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.dependent;

import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.model.DependentTaskModel;

import java.util.List;

import lombok.Getter;

@Getter
public class DependentParameters {
    private List<DependentTaskModel> dependTaskList;
}
