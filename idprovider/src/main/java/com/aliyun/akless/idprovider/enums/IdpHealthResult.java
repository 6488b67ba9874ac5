package com.aliyun.akless.idprovider.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Outcome of a health check of the idp server: its status and why.
 */
@Getter
@AllArgsConstructor
public class IdpHealthResult {
    /**
     * Both fields are fixed at construction, and Lombok generates only getters.
     */
    private final IdpHealthStatus status;
    private final String reason;
}
