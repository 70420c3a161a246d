/*
 * Holds one codec row's display name and whether that row is selected; the screen maps the name to
 * the codec byte it sends.
 */
package com.briririo.smarthome.business.devicesetting.videostandard;

//视频传输协议（视频编码）
public class VideoStandardItem {
    private String name;
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
