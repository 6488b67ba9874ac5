package com.aliyun.migration.teleport.common.element.meta;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * A source a reader reads from, described by its properties.
 */
@Data
public class Datasource {
    /**
     * Starts as an empty map, so properties can be put without a null check.
     */
    private Map<String, String> properties = new HashMap<>();
}
