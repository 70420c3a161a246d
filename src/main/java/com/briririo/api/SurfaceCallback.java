package com.briririo.api;

/**
 * State of the surface a player draws on.
 */
public interface SurfaceCallback {

    void onSurfaceCreated();

    void onSurfaceChanged();

    void onSurfaceUpdated();

    void onSurfaceDestroyed();
}
