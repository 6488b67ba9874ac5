package com.aliyun.migration.teleport.common.element.meta.workflow;

import java.util.Map;

import lombok.Data;

/**
 * A datasource a project or node uses.
 */
@Data
public class WorkflowDatasource {
    private String datasourceId;
    private String name;
    /**
     * Any further settings by name; may be null.
     */
    private Map<String, Object> customProperties;
}
