// Stand-in for the maker's DolphinScheduler v3 PROCEDURE task parameters.
package com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.procedure;

import lombok.Getter;

@Getter
public class ProcedureParameters {
    private int datasource;
    private String method;
}
