package codebase.examples.cred;

import com.alibaba.nacos.plugin.auth.api.LoginIdentityContext;
import com.alibaba.nacos.plugin.auth.api.RequestResource;
import com.alibaba.nacos.plugin.auth.spi.client.ClientAuthService;

import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;

/**
 * The Nacos client's part: loads the ClientAuthService plugins with ServiceLoader, logs each in
 * with the properties given as KEY=VALUE arguments (the Akless* keys), then asks for the identity
 * context of a naming, a config and a "lock" request and prints its keys and values (a security
 * token shortened, the secret is never in a context).
 */
public class NacosExample {

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        for (String arg : args) {
            // Each argument is split at its first '=', so values may contain '='. An argument with
            // no '=' throws StringIndexOutOfBoundsException.
            properties.setProperty(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        List<RequestResource> requests = List.of(
                new RequestResource("naming", "public", "DEFAULT_GROUP", "demo-service"),
                new RequestResource("config", "public", "DEFAULT_GROUP", "demo-app.properties"),
                new RequestResource("lock", "public", "DEFAULT_GROUP", "demo-lock"));
        // Every plugin found is tried in turn and shut down after its three requests.
        for (ClientAuthService plugin : ServiceLoader.load(ClientAuthService.class)) {
            System.out.println("plugin " + plugin.getClass().getName());
            // The requests are made whatever login returns.
            System.out.println("  login(" + properties.stringPropertyNames() + ") -> " + plugin.login(properties));
            for (RequestResource request : requests) {
                LoginIdentityContext context = plugin.getLoginIdentityContext(request);
                System.out.println("  " + request.getType() + " request for " + request.getResource() + ": "
                        + (context.getAllKey().isEmpty() ? "empty context" : ""));
                for (String key : context.getAllKey()) {
                    String value = context.getParameter(key);
                    // Keys ending in SecurityToken show only the first 8 characters and the
                    // length.
                    System.out.println("    " + key + " = " + (key.endsWith("SecurityToken")
                            ? value.substring(0, 8) + "...(" + value.length() + " chars)" : value));
                }
            }
            plugin.shutdown();
        }
    }
}
