package com.briririo.smarthome.framework.constant;

public class AppConstants {

    /** ProdDict.getProIfGateway() of a camera, which is its own gateway. */
    public static final int CAMERA_MODULE = 1;
    /** ProdDict.getProIfGateway() of a peripheral, which needs a gateway camera. */
    public static final int PERIPHERAL_MODULE = 0;

    /*
     * Lowest firmware versions for features. The one minimum the code names elsewhere is
     * 8.1.10.11 (the firmware a gateway camera needs), and every feature gate uses it.
     */
    public static final String PATCH_AFTER_GATEWAY_UPGRADE = "8.1.10.11";
    public static final String SCENE_SUPPORT_MIN_VERSION = "8.1.10.11";
    public static final String MIN_FAMILY_VERSION = "8.1.10.11";
    public static final String SIRENE_MIN_VERSION = "8.1.10.11";
    public static final String DEVICE_STATE_MIN_VERSION = "8.1.10.11";
    public static final String DEVICE_STATUS_MIN_VERSION = "8.1.10.11";
    public static final String DISPLAY_MODE_VERSION = "8.1.10.11";

    /** Whether the door-sensor preview decodes in software. */
    public static final boolean PREVIEW_CONFIG = false;

    /** Whether live view builds its first view with hardware decoding. */
    public static boolean hardDecode = false;

    /** Set at start-up when the phone has no usable hardware video decoder. */
    public static boolean isSoftDecode = false;
}
