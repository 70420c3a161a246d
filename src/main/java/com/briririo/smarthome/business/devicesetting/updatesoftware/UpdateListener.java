/*
 * Callbacks SoftwareUpdater uses to report progress fractions, a newer version, no update or a
 * timeout.
 */
package com.briririo.smarthome.business.devicesetting.updatesoftware;

public interface UpdateListener {

    void onTimeout();

    void onNoUpdate();

    void onWaitProgress(float waitingProgress);

    void onNewVersionFound(String version);

    void onDownloadProgress(float progress);
}
