/*
 * Maps product model codes, product codes and skill identifiers to drawable resources on an
 * ImageView, and sorts model codes into camera and other groups. Every method is static and keeps
 * no state. Each one compares its input against string literals with literal.equals(input), so a
 * null code matches nothing. The setters call setImageResource only on a match, so for any unknown
 * value the view keeps the image it already had. The icon, photo and group methods keep their own
 * code lists, which overlap but differ, as the notes on each method show.
 */
package com.briririo.smarthome.business.family;

import android.widget.ImageView;

import com.briririo.smarthome.business.skill.bean.Skill;
import com.briririo.smarthome.business.skill.bean.SkillProd;
import com.olympia.babyruf.R;

public class DeviceIcons {

    /**
     * Reads the code from the SkillProd, so a null skillProd throws while a null code just falls
     * through. It covers eight codes, including the FF- and FFFF-prefixed ones that
     * setIconByModelCode does not list. In the other direction, model codes such as 010330 get an
     * icon from setIconByModelCode but none here.
     */
    public static void setIconByProd(SkillProd skillProd, ImageView icon) {
        String prodId = skillProd.getModelCode();

        if ("010320".equals(prodId)) {
            icon.setImageResource(R.mipmap.ic_device_camera);
        } else if ("010324".equals(prodId)) {
            icon.setImageResource(R.mipmap.ic_cc);
        } else if ("FF0001".equals(prodId)) {
            icon.setImageResource(R.mipmap.ic_manual);
        } else if ("FF0002".equals(prodId)) {
            icon.setImageResource(R.mipmap.ic_timing);
        } else if ("FFFF03".equals(prodId)) {
            icon.setImageResource(R.mipmap.ic_sos);
        } else if ("FFFF01".equals(prodId)) {
            icon.setImageResource(R.mipmap.ic_push);
        } else if ("FFFF02".equals(prodId)) {
            icon.setImageResource(R.mipmap.ic_scene);
        } else if ("010401".equals(prodId)) {
            icon.setImageResource(R.mipmap.ic_sensor_close);
        }
    }

    /**
     * Each identifier is tested in a single chain of distinct literals, so the order of the
     * branches does not change the result. Several identifiers share an icon. ic_push goes to
     * sosInform, uniInform and doorSensorPushCtrl, and ic_skill_sirense to sosSiren, alarmSound
     * and doorSensorSirenCtrl. ic_alert goes to motionEvent and motionCtrl, and ic_sound to
     * soundEvent and soundCtrl.
     */
    public static void setIconBySkill(Skill skill, ImageView icon) {
        String skillIdentifier = skill.getIdentifier();

        if ("uniTimer".equals(skill.getIdentifier())) {
            icon.setImageResource(R.mipmap.ic_timing);
        } else if ("uniManual".equals(skill.getIdentifier())) {
            icon.setImageResource(R.mipmap.ic_manual);
        } else if ("motionEvent".equals(skill.getIdentifier())) {
            icon.setImageResource(R.mipmap.ic_alert);
        } else if ("pirEvent".equals(skill.getIdentifier())) {
            icon.setImageResource(R.mipmap.ic_pir);
        } else if ("soundEvent".equals(skill.getIdentifier())) {
            icon.setImageResource(R.mipmap.ic_sound);
        } else if ("setDayLight".equals(skill.getIdentifier())) {
            icon.setImageResource(R.mipmap.ic_night);
        } else if ("singleClick".equals(skill.getIdentifier())) {
            icon.setImageResource(R.mipmap.ic_click);
        } else if ("doubleClick".equals(skill.getIdentifier())) {
            icon.setImageResource(R.mipmap.ic_double_click);
        } else if ("sosSiren".equals(skill.getIdentifier())) {
            icon.setImageResource(R.mipmap.ic_skill_sirense);
        } else if ("sosInform".equals(skill.getIdentifier())) {
            icon.setImageResource(R.mipmap.ic_push);
        } else if ("uniInform".equals(skill.getIdentifier())) {
            icon.setImageResource(R.mipmap.ic_push);
        } else if ("sceneExecute".equals(skill.getIdentifier()) ||
                "sceneEnable".equals(skill.getIdentifier()) ||
                "sceneDisable".equals(skill.getIdentifier())) {
            // scene skills leave the icon unchanged
        } else if ("dingdongSound".equals(skill.getIdentifier())) {
            icon.setImageResource(R.mipmap.ic_skill_doorbell);
        } else if ("alarmSound".equals(skill.getIdentifier())) {
            icon.setImageResource(R.mipmap.ic_skill_sirense);
        } else if ("capture".equals(skill.getIdentifier())) {
            icon.setImageResource(R.mipmap.ic_skill_snapshot);
        } else if ("privacyOn".equals(skill.getIdentifier())) {
            icon.setImageResource(R.mipmap.ic_skill_camera_off);
        } else if ("privacyOff".equals(skill.getIdentifier())) {
            icon.setImageResource(R.mipmap.ic_skill_camera_on);
        } else if ("autoCruise".equals(skill.getIdentifier())) {
            icon.setImageResource(R.mipmap.ic_skill_auto);
        } else if ("call".equals(skill.getIdentifier())) {
            icon.setImageResource(R.mipmap.ic_skill_talk);
        } else if ("doorSensorStateOn".equals(skill.getIdentifier())) {
            icon.setImageResource(R.mipmap.ic_sensor_open);
        } else if ("doorSensorStateOff".equals(skill.getIdentifier())) {
            icon.setImageResource(R.mipmap.ic_sensor_close);
        } else if ("camaraCtrl".equals(skill.getIdentifier())) {
            icon.setImageResource(R.mipmap.ic_camara_open);
        } else if ("motionCtrl".equals(skill.getIdentifier())) {
            icon.setImageResource(R.mipmap.ic_alert);
        } else if ("soundCtrl".equals(skill.getIdentifier())) {
            icon.setImageResource(R.mipmap.ic_sound);
        } else if ("doorSensorSirenCtrl".equals(skill.getIdentifier())) {
            icon.setImageResource(R.mipmap.ic_skill_sirense);
        } else if ("doorSensorPushCtrl".equals(skill.getIdentifier())) {
            icon.setImageResource(R.mipmap.ic_push);
        }

    }

    /**
     * Unknown codes leave the image unchanged. The small icon and the product photo do not group
     * models the same way. For example, 010330 gets ic_device_camera here but briririo_s1 in
     * setProductImageByModelCode, and 010331–010333 get ic_cc here but briririo_s1 there.
     */
    public static void setIconByModelCode(ImageView icon, String modelCode) {
        // Fifteen codes get an icon. The eleven camera codes accepted by isCameraModel are split
        // six to ic_device_camera and five to ic_cc. The other four are 010401, 010402, 010403 and
        // 010407. Of these, 010402 and 010403 have icons but are accepted by neither isCameraModel
        // nor isExtendedModel.
        if ("010320".equals(modelCode) || "010330".equals(modelCode)) {
            icon.setImageResource(R.mipmap.ic_device_camera);
        } else if ("010324".equals(modelCode)) {
            icon.setImageResource(R.mipmap.ic_cc);
        } else if ("010325".equals(modelCode)) {
            icon.setImageResource(R.mipmap.ic_cc);
        } else if ("010326".equals(modelCode)) {
            icon.setImageResource(R.mipmap.ic_device_camera);
        } else if ("010327".equals(modelCode)) {
            icon.setImageResource(R.mipmap.ic_device_camera);
        } else if ("010328".equals(modelCode)) {
            icon.setImageResource(R.mipmap.ic_device_camera);
        } else if ("010329".equals(modelCode)) {
            icon.setImageResource(R.mipmap.ic_device_camera);
        } else if ("010333".equals(modelCode)) {
            icon.setImageResource(R.mipmap.ic_cc);
        } else if ("010332".equals(modelCode)) {
            icon.setImageResource(R.mipmap.ic_cc);
        } else if ("010331".equals(modelCode)) {
            icon.setImageResource(R.mipmap.ic_cc);
        } else if ("010401".equals(modelCode)) {
            icon.setImageResource(R.mipmap.ic_sensor_close);
        } else if ("010403".equals(modelCode)) {
            icon.setImageResource(R.mipmap.icon_rgb_led);
        } else if ("010402".equals(modelCode)) {
            icon.setImageResource(R.mipmap.ic_skill_doorbell);
        } else if ("010407".equals(modelCode)) {
            icon.setImageResource(R.mipmap.ic_skill_doorbell);
        }
    }

    /**
     * Sets a product photo for exactly the eleven codes that isCameraModel accepts, so a caller
     * that checks isCameraModel first always gets an image set. Any other code, including 010401
     * and 010407, leaves the view as it was. For example, 010331 gets briririo_s1 and 010326 gets
     * briririo_x1.
     */
    public static void setProductImageByModelCode(ImageView icon, String modelCode) {
        if ("010320".equals(modelCode)) {
            icon.setImageResource(R.mipmap.briririo_x1);
        } else if ("010330".equals(modelCode)) {
            icon.setImageResource(R.mipmap.briririo_s1);
        } else if ("010324".equals(modelCode)) {
            icon.setImageResource(R.mipmap.briririo_ccs_b);
        } else if ("010325".equals(modelCode)) {
            icon.setImageResource(R.mipmap.briririo_ccs_b);
        } else if ("010326".equals(modelCode)) {
            icon.setImageResource(R.mipmap.briririo_x1);
        } else if ("010327".equals(modelCode)) {
            icon.setImageResource(R.mipmap.briririo_x1);
        } else if ("010328".equals(modelCode)) {
            icon.setImageResource(R.mipmap.briririo_x1);
        } else if ("010329".equals(modelCode)) {
            icon.setImageResource(R.mipmap.briririo_x1);
        } else if ("010333".equals(modelCode)) {
            icon.setImageResource(R.mipmap.briririo_s1);
        } else if ("010332".equals(modelCode)) {
            icon.setImageResource(R.mipmap.briririo_s1);
        } else if ("010331".equals(modelCode)) {
            icon.setImageResource(R.mipmap.briririo_s1);
        }
    }

    /**
     * Returns true for the same eleven codes that receive a product photo in
     * setProductImageByModelCode. Null or unknown codes give false.
     */
    public static boolean isCameraModel(String modelCode) {
        if ("010320".equals(modelCode) ||
                "010324".equals(modelCode) ||
                "010325".equals(modelCode) ||
                "010326".equals(modelCode) ||
                "010327".equals(modelCode) ||
                "010328".equals(modelCode) ||
                "010329".equals(modelCode) ||
                "010330".equals(modelCode) ||
                "010333".equals(modelCode) ||
                "010332".equals(modelCode) ||
                "010331".equals(modelCode)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Accepts the eleven camera codes of isCameraModel plus 010407 and 010401, thirteen in all.
     * 010402 and 010403 return false even though setIconByModelCode gives them icons.
     */
    public static boolean isExtendedModel(String modelCode) {
        if ("010320".equals(modelCode) ||
                "010324".equals(modelCode) ||
                "010325".equals(modelCode) ||
                "010326".equals(modelCode) ||
                "010327".equals(modelCode) ||
                "010328".equals(modelCode) ||
                "010329".equals(modelCode) ||
                "010330".equals(modelCode) ||
                "010333".equals(modelCode) ||
                "010332".equals(modelCode) ||
                "010331".equals(modelCode) ||
                "010407".equals(modelCode) || // 门铃
                "010401".equals(modelCode) // 门磁
                ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Accepts three codes, all of which isCameraModel also accepts, so a true result here implies
     * true there. All three get ic_device_camera from setIconByModelCode. For the product photo,
     * 010320 and 010326 get briririo_x1 and 010330 gets briririo_s1.
     */
    public static boolean isSpecialCameraModel(String modelCode) {
        if ("010320".equals(modelCode) ||
                "010326".equals(modelCode) ||
                "010330".equals(modelCode)) {
            return true;
        } else {
            return false;
        }
    }

}
