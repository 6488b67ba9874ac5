// Stand-in for the maker's DolphinScheduler v3 HTTP method enum.
package com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.http;

public enum HttpMethod {
    GET, POST, HEAD, PUT, DELETE
}
