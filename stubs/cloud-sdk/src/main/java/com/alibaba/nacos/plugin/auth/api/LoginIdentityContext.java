// Stand-in for the Nacos client's login identity context: the parameters an auth plugin adds to a request.
package com.alibaba.nacos.plugin.auth.api;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class LoginIdentityContext {
    private final Map<String, String> parameters = new TreeMap<>();

    public void setParameter(String key, String value) {
        parameters.put(key, value);
    }

    public String getParameter(String key) {
        return parameters.get(key);
    }

    public Set<String> getAllKey() {
        return parameters.keySet();
    }
}
