/*
 * Three launch phases; IdpDaemonManager calls them in order, postExecute even after a failure.
 */
package com.aliyun.akless.idprovider.daemon;

public interface IDaemonLauncher {
    void preExecute() throws Exception;

    void launch() throws Exception;

    void postExecute();
}
