/*
 * Holds one drawer entry's label plus normal and hover drawable ids; MenuAdapter reads the label
 * and icon and matches entries by label.
 */
package com.briririo.smarthome.business.workbench;

import android.support.annotation.DrawableRes;

public class MenuItem {
    private String label;
    @DrawableRes
    private int iconRes;
    private int hoverIconRes;

    public MenuItem(String label, int iconRes, int hoverIconRes) {
        this.label = label;
        this.iconRes = iconRes;
        this.hoverIconRes = hoverIconRes;
    }

    public String getLabel() {
        return label;
    }

    public int getIconRes() {
        return iconRes;
    }
}
