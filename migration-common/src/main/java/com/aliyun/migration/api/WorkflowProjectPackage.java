package com.aliyun.migration.api;

import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowDatasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A project with its workflows and datasources: what a reader produces and a converter takes and gives.
 */
@Data
public class WorkflowProjectPackage {
    private WorkflowProject workflowProject;
    /**
     * Has no initializer and stays null until set, unlike datasources, which starts as an empty
     * list.
     */
    private List<Workflow> workflowList;
    private List<WorkflowDatasource> datasources = new ArrayList<>();
}
