package com.meizu.smarthome;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cloud.CloudServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.android.controller.ActivityController;

/** The pages a settings test opened, and the cloud stand-in's state of a device. */
final class Pages {
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    private Pages() {
    }

    static <T extends ActivityController<?>> T keep(T page) {
        OPENED.add(page);
        return page;
    }

    static void closeAll() {
        for (ActivityController<?> page : OPENED) {
            if (!page.get().isDestroyed()) {
                page.pause().stop().destroy();
            }
        }
        OPENED.clear();
    }

    /** A value the device reports, among its device info or its properties (null when neither). */
    static String cloud(String iotId, String key) {
        JsonObject state = CloudServer.state().iot(iotId);
        JsonElement value = state.getAsJsonObject("deviceInfo").get(key);
        if (value == null) {
            value = state.getAsJsonObject("properties").get(key);
        }
        return value == null ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /** The device's report of a mesh property id (its peneMeshInfo), as hex. */
    static String meshReport(String iotId, String id) {
        JsonElement info = CloudServer.state().iot(iotId).getAsJsonObject("properties").get("peneMeshInfo");
        JsonObject map = info.isJsonObject() ? info.getAsJsonObject() : JsonParser.parseString(info.getAsString()).getAsJsonObject();
        return map.get(id).getAsString();
    }

    /**
     * With -Dshots=DIR (and -Drobolectric.graphicsMode=NATIVE), writes a picture of the last
     * opened page to DIR/name.png.
     */
    static void shot(String name) {
        String dir = System.getProperty("shots");
        if (dir == null || OPENED.isEmpty()) {
            return;
        }
        View view = ((Activity) OPENED.get(OPENED.size() - 1).get()).getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
