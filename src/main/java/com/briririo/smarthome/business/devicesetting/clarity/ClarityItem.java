/*
 * Holds one video quality option for the list: its display name, and whether it is the checked
 * row, which starts false.
 */
package com.briririo.smarthome.business.devicesetting.clarity;

/**
 * 视频清晰度数据model
 */

public class ClarityItem {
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
