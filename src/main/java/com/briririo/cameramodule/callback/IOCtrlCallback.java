package com.briririo.cameramodule.callback;

/**
 * A CommandCallback for IO-control requests.
 */
public interface IOCtrlCallback extends CommandCallback {
}
