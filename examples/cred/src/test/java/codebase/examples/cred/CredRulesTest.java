/*
 * Checks initEnv in a JVM where the daemon is absent. The exception propagates, the environment
 * stays uninitialised, the network mode is still worked out from instance metadata, and a failure
 * event is reported.
 */
package codebase.examples.cred;

import static codebase.examples.cred.CloudStandIn.REGION;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codebase.stubs.cloudservices.CloudServices;
import com.aliyun.akless.credprovider.plugin.common.enums.NetworkEnvMode;
import com.aliyun.akless.credprovider.plugin.common.environment.AklessEnv;
import com.aliyun.akless.idprovider.errors.IdpException;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on; this JVM has no idp-server daemon, so initEnv fails. */
class CredRulesTest {

    @Test
    void initEnvFailureFallsBackLocallyReportsAndRethrows() throws Exception {
        // The services are stopped in finally, so a failed assertion does not leave them running.
        CloudServices cloud = CloudStandIn.start();
        try {
            IdpException e = assertThrows(IdpException.class,
                    () -> AklessEnv.initEnv(REGION, "demo-app", "demo-group", "production", "", null));
            assertTrue(e.getMessage().contains("GRPC_SERVICE_NOT_READY"));
            assertFalse(AklessEnv.isAklessEnvInited());
            assertEquals(NetworkEnvMode.VPC_MODE, AklessEnv.getNetworkEnv());
            assertTrue(cloud.calls().containsAll(List.of("metadata PUT /latest/api/token 200",
                    "metadata GET /latest/meta-data/instance-id 200")));
            JsonObject event = CloudStandIn.awaitEvent(cloud, "IdpInitFailure");
            assertEquals("id-client-cn-hangzhou", event.get("project").getAsString());
            // The event carries the exact message of the thrown exception.
            assertEquals(e.getMessage(), event.get("ErrorMessage").getAsString());
            assertEquals(IdpException.class.getName(), event.get("ErrorType").getAsString());
            // A failed init is not recorded as done, so calling it again throws again.
            assertThrows(IdpException.class, () -> AklessEnv.initEnv(REGION, "demo-app", "demo-group", "production", "", null));
        } finally {
            cloud.stop();
        }
    }
}
