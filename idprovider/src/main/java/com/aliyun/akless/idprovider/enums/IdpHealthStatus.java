/*
 * The three states a health check of the idp server reports.
 */
package com.aliyun.akless.idprovider.enums;

public enum IdpHealthStatus {
    IDP_UP_TO_DATE,
    IDP_OUT_OF_DATE,
    IDP_UNAVAILABLE
}
