package com.aliyun.akless.idprovider.enums;

/**
 * Network types as the env config names them.
 */
public enum NetworkType {
    /**
     * getType returns the lowercase form, e.g. "vpc" for ALIYUN_NET_VPC.
     */
    ALIYUN_NET_OXS("oxs"),
    ALIYUN_NET_VPC("vpc");

    private final String type;

    NetworkType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
