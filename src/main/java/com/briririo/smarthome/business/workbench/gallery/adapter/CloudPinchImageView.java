package com.briririo.smarthome.business.workbench.gallery.adapter;

import android.content.Context;

/**
 * The zoomable view of a cloud album picture.
 */
public class CloudPinchImageView extends PinchImageView {

    public CloudPinchImageView(Context context) {
        super(context);
    }
}
