// Replacement for XSnow's permission callback (com.vise.xsnow.permission): one call per
// permission, granted, refused, or refused with "don't ask again".
package com.vise.xsnow.permission;

public interface OnPermissionCallback {
    void onRequestAllow(String permissionName);

    void onRequestRefuse(String permissionName);

    void onRequestNoAsk(String permissionName);
}
