/*
 * Each code's description becomes the BwmException message when no message of its own is given.
 */
package com.aliyun.migration.api.exception;

/**
 * Error codes of the migration framework.
 */
public enum BwmServiceErrorCode {
    NODE_TYPE_NOT_FOUND("node type not found"),
    NODE_CONVERT_FAILED("node convert failed"),
    PACKAGE_CONVERT_FAILED("package convert failed");

    private final String description;

    BwmServiceErrorCode(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
