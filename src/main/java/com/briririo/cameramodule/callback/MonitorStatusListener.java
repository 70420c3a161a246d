package com.briririo.cameramodule.callback;

/**
 * Listener a Monitor view holds for its owner.
 */
public interface MonitorStatusListener {
}
