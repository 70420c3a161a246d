/*
 * Sets an ImageView's icon from a device product id string by exact string match. A null or empty
 * id returns at once. Each listed id picks one mipmap image, and several ids share the same image.
 * An id that is not listed leaves the view's current image untouched.
 */
package com.briririo.smarthome.business.workbench.messagecenter;

import android.text.TextUtils;
import android.widget.ImageView;

import com.olympia.babyruf.R;

public class DeviceIconHelper {
    public static void setDeviceIcon(String devicePid,ImageView view){
        if(TextUtils.isEmpty(devicePid)){
            return;
        }
        if("010320".equals(devicePid)){
            view.setImageResource(R.mipmap.briririo_x1);
        }else if("010324".equals(devicePid)){
            view.setImageResource(R.mipmap.briririo_ccs_b);
        }else if("010325".equals(devicePid)){
            view.setImageResource(R.mipmap.briririo_cc_cd);
        }else if("010326".equals(devicePid)){
            view.setImageResource(R.mipmap.briririo_x1);
        }else if("010329".equals(devicePid)){
            view.setImageResource(R.mipmap.briririo_x1);
        }else if("010330".equals(devicePid)){
            view.setImageResource(R.mipmap.briririo_s1);
        }else if("010333".equals(devicePid)){
            view.setImageResource(R.mipmap.briririo_s1);
        }
    }
}
