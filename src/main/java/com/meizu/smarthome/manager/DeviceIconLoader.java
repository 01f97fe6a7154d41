/*
 * Builds an Icon for a device and hands it to a callback. When the device has no config or no
 * iconUrl, the bundled icon_device drawable is used. Otherwise the image is loaded from the URL
 * and drawn into a 200 by 200 bitmap, with the bundled drawable used if no bitmap comes back.
 * Either way the callback receives an icon.
 */
package com.meizu.smarthome.manager;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;

import com.meizu.smarthome.R;
import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.util.BitmapUtil;
import com.meizu.smarthome.util.ImageLoader;

import rx.functions.Action1;

public class DeviceIconLoader {

    private static final String TAG = "SM_" + DeviceIconLoader.class.getSimpleName();

    public static void loadIcon(DeviceInfo deviceInfo, Action1<Icon> onLoad) {
        DeviceConfigBean deviceConfigBean = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
        String iconUrl = deviceConfigBean != null ? deviceConfigBean.iconUrl : null;
        final Application app = SmartHomeApp.getApp();
        if(iconUrl == null){
            Icon icon = Icon.createWithResource(app, R.drawable.icon_device);
            // This branch calls onLoad synchronously on the caller's thread; the URL branch calls
            // it later from the ImageLoader callback.
            onLoad.call(icon);
        } else {
            ImageLoader imageLoader = new ImageLoader(app, Uri.parse(iconUrl), (uri, drawable) -> {
                Bitmap bitmap = BitmapUtil.drawableToBitmap(drawable, 200, 200);
                if (bitmap != null) {
                    Icon icon = Icon.createWithBitmap(bitmap);
                    onLoad.call(icon);
                } else {
                    Icon icon = Icon.createWithResource(app, R.drawable.icon_device);
                    onLoad.call(icon);
                }
            });
            imageLoader.setCacheTag(TAG);
            imageLoader.load();
        }
    }
}
