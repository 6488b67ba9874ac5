// Stand-in for the maker's DolphinScheduler v3 HTTP task parameters.
package com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.http;

import java.util.List;

import lombok.Getter;

@Getter
public class HttpParameters {
    private String url;
    private HttpMethod httpMethod;
    private List<HttpProperty> httpParams;
}
