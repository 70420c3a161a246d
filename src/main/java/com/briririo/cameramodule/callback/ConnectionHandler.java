package com.briririo.cameramodule.callback;

/**
 * Sees every IO-control result of a device's command channel, matched to a callback or not. A
 * negative errorCode is an IOTC error; repeat tells whether the reply ended its exchange.
 */
public interface ConnectionHandler {

    void onConnectionEvent(int errorCode, String requestUID, int serviceType, int commandType, byte[] payload, boolean repeat);
}
