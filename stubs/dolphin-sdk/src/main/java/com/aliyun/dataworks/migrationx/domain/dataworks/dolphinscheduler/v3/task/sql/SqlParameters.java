// Stand-in for the maker's DolphinScheduler v3 SQL task parameters.
package com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.sql;

import java.util.List;

import lombok.Getter;

@Getter
public class SqlParameters {
    private String type;
    private int datasource;
    private String sql;
    private List<String> preStatements;
    private List<String> postStatements;
}
