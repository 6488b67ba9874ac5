// Stand-in for the maker's DolphinScheduler v3 HTTP parameter kind.
package com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.http;

public enum HttpParametersType {
    PARAMETER, BODY, HEADERS
}
