// Stand-in for the Nacos client's description of a request's resource ("naming" or "config").
package com.alibaba.nacos.plugin.auth.api;

public class RequestResource {
    private final String type;
    private final String namespace;
    private final String group;
    private final String resource;

    public RequestResource(String type, String namespace, String group, String resource) {
        this.type = type;
        this.namespace = namespace;
        this.group = group;
        this.resource = resource;
    }

    public String getType() {
        return type;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getGroup() {
        return group;
    }

    public String getResource() {
        return resource;
    }
}
