package com.briririo.player;

import android.content.Context;

/**
 * Plays the stream on a TextureView and saves its last picture to the capture file (the device's
 * tile picture) when the view goes away.
 */
public class FileRecordPlayer extends Player {

    public FileRecordPlayer(Context context) {
    }

    public void setCapturePath(String capturePath) {
        this.capturePath = capturePath;
    }
}
