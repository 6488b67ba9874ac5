// Stand-in for the maker's DolphinScheduler v3 SEATUNNEL task parameters.
package com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.task.seatunnel;

import com.aliyun.dataworks.migrationx.domain.dataworks.dolphinscheduler.v3.model.ResourceInfo;

import java.util.List;

import lombok.Getter;

@Getter
public class SeatunnelParameters {
    private String startupScript;
    private Boolean useCustom;
    private String rawScript;
    private String deployMode;
    private String others;
    private List<ResourceInfo> resourceList;
}
