package codebase.examples.cred;

import codebase.stubs.cloudservices.CloudServices;
import com.aliyun.akless.credprovider.plugin.core.CredentialProviderConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

/** Starts the cloud-services stand-in where the JVM's truststore and hosts file settings point, and reads what it saw. */
final class CloudStandIn {
    static final String REGION = "cn-hangzhou";
    static final String ROLE = "acs:ram::1234567890123456:role/demo-app-role";
    static final String AK_ONLY_ROLE = "acs:ram::1234567890123456:role/ak-only-role";

    static CloudServices start() throws Exception {
        if (System.getenv("APP_IDP_BIN_DIR") != null) {
            Files.createDirectories(Paths.get(System.getenv("APP_IDP_BIN_DIR")));
        }
        // Every path and the port come from system properties set for the test JVM.
        return CloudServices.start(Paths.get(System.getProperty("cloud.dir")), REGION,
                Paths.get(System.getProperty("cloud.data")), Integer.getInteger("meta.port"));
    }

    static CredentialProviderConfig config(String roleArn, String secretName) {
        CredentialProviderConfig config = new CredentialProviderConfig();
        config.setRegionId(REGION);
        config.setAppName("demo-app");
        config.setAppGroup("demo-group");
        config.setAppEnv("production");
        config.setRamRoleArn(roleArn);
        config.setSecretName(secretName);
        return config;
    }

    /** The STS and KMS calls the stand-in served after the first `from` calls (events are sent apart, so left out). */
    static List<String> callsSince(CloudServices cloud, int from) {
        List<String> calls = cloud.calls();
        // from must not exceed the number of calls so far, or subList throws. Passing the count
        // taken before an action gives the calls that action made.
        return calls.subList(from, calls.size()).stream().filter(c -> !c.contains("/track")).collect(Collectors.toList());
    }

    /** The last event with this topic, waiting for the background sender. */
    static JsonObject awaitEvent(CloudServices cloud, String topic) throws Exception {
        // Polls up to 100 times, 100 ms apart (about 10 s), then fails. The log is read again each
        // round because the sender appends to it.
        for (int i = 0; i < 100; i++) {
            if (Files.exists(cloud.trackingLog())) {
                List<String> lines = Files.readAllLines(cloud.trackingLog());
                // Reading from the last line back returns the newest match. Every line must be a
                // JSON object with a topic.
                for (int j = lines.size() - 1; j >= 0; j--) {
                    JsonObject event = JsonParser.parseString(lines.get(j)).getAsJsonObject();
                    if (topic.equals(event.get("topic").getAsString())) {
                        return event;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + topic + " event");
    }
}
