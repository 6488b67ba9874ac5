/*
 * A project identified only by its name.
 */
package com.aliyun.migration.teleport.common.element.meta.workflow;

import lombok.Data;

@Data
public class WorkflowProject {
    private String name;
}
