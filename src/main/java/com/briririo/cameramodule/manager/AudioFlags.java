/*
 * Holds process-wide static audio flags; CameraManager.setAudioState writes speakerOn through
 * setSpeakerOn.
 */
package com.briririo.cameramodule.manager;

public class AudioFlags {
    public static boolean enabled = false;
    private static boolean speakerOn;

    public static void setSpeakerOn(boolean open){
        speakerOn = open;
    }


}
