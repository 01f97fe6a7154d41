/*
 * Holds one permission request: its request code, the permission array and an int description
 * resource id, which is kept in tipString.
 */
package com.meizu.smarthome.util;

public class PermissionsDesc {
    public String[] permissions;
    public int requestCode;//请求编码
    public int tipString;//提示信息

    /**
     * 初始化请求编码，权限信息，提示信息
     */
    public PermissionsDesc(int requestCode, String[] permissions, int descRes) {
        this.requestCode = requestCode;//初始化值
        this.permissions = permissions;//初始化值
        this.tipString = descRes;//初始化值

    }
}
