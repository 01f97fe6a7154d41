package com.meizu.smarthome;

import static androidx.compose.ui.test.ActionsKt.performClick;
import static androidx.compose.ui.test.FiltersKt.hasClickAction;
import static androidx.compose.ui.test.FiltersKt.hasText;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.compose.ui.test.SemanticsMatcher;
import androidx.compose.ui.test.SemanticsNodeInteractionCollection;
import androidx.compose.ui.test.junit4.ComposeTestRule;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cloud.CloudServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
        synchronized (CloudServer.state()) {
            JsonObject state = CloudServer.state().iot(iotId);
            JsonElement value = state.getAsJsonObject("deviceInfo").get(key);
            if (value == null) {
                value = state.getAsJsonObject("properties").get(key);
            }
            return value == null ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
        }
    }

    /** The device's report of a mesh property id (its peneMeshInfo), as hex. */
    static String meshReport(String iotId, String id) {
        JsonElement info = CloudServer.state().iot(iotId).getAsJsonObject("properties").get("peneMeshInfo");
        JsonObject map = info.isJsonObject() ? info.getAsJsonObject() : JsonParser.parseString(info.getAsString()).getAsJsonObject();
        return map.get(id).getAsString();
    }

    /**
     * With -Dshots=DIR (and -Drobolectric.graphicsMode=NATIVE), writes a picture of the last
     * opened page still open to DIR/name.png.
     */
    static void shot(String name) {
        String dir = System.getProperty("shots");
        if (dir == null) {
            return;
        }
        Activity shown = null;
        for (ActivityController<?> page : OPENED) {
            if (!page.get().isDestroyed()) {
                shown = page.get();
            }
        }
        View view = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until a clickable Compose node holding text is shown, and taps it (on the page on top). */
    static void tap(ComposeTestRule compose, String text) {
        SemanticsMatcher matcher = hasClickAction().and(hasText(text, false, false));
        AppStarter.waitFor(() -> !compose.onAllNodes(matcher, false).fetchSemanticsNodes(true, "").isEmpty());
        SemanticsNodeInteractionCollection nodes = compose.onAllNodes(matcher, false);
        // The page opened last is the one on top (the pages under it stay composed).
        performClick(nodes.get(nodes.fetchSemanticsNodes(true, "").size() - 1));
        AppStarter.pass(500);
    }

    /** Whether a Compose node holding text is shown. */
    static boolean shows(ComposeTestRule compose, String text) {
        return !compose.onAllNodes(hasText(text, false, false), false).fetchSemanticsNodes(true, "").isEmpty();
    }

    /** As shot, of the window shown last (a sheet or dialog above the page). */
    static void shotTop(String name) {
        String dir = System.getProperty("shots");
        if (dir == null) {
            return;
        }
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            List<?> windows = (List<?>) views.get(global.getMethod("getInstance").invoke(null));
            View view = (View) windows.get(windows.size() - 1);
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (ReflectiveOperationException | IOException e) {
            throw new AssertionError(e);
        }
    }

    /** As AppStarter.waitFor, with the main looper's clock running on meanwhile (the app's timers). */
    static void waitWhileTimePasses(BooleanSupplier done) {
        AppStarter.waitFor(() -> {
            AppStarter.pass(100);
            return done.getAsBoolean();
        });
    }
}
