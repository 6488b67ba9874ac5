// Stand-in for the maker's DolphinScheduler v3 HTTP header, body or query parameter.
package com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.http;

import lombok.Getter;

@Getter
public class HttpProperty {
    private String prop;
    private HttpParametersType httpParametersType;
    private String value;
}
