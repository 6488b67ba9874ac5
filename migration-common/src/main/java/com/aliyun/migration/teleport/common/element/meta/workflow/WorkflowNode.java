package com.aliyun.migration.teleport.common.element.meta.workflow;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A node of a workflow.
 */
@Data
public class WorkflowNode {
    private String nodeId;
    private String nodeName;
    private String nodeType;
    /**
     * Becomes the "parameters" of an EMR node's code.
     */
    private String script;
    /** The node's definition as the source system wrote it. */
    private String originScript;
    private String dbType;
    private String datasourceId;
    private List<WorkflowDatasource> dataSources;
    private Integer priority;
    private String owner;
    /**
     * Takes the resource group; node converts create the map when null.
     */
    private Map<String, Object> customProperties;
    private Map<String, Object> paramMap;
    private List<WorkflowFileResource> files;
}
