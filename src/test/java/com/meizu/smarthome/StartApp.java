package com.meizu.smarthome;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import cloud.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import phone.IrEmitter;

/**
 * Starts the app as the home screen would and shows what it shows: the consent dialog, then (after
 * agreeing) the main screen, with the cloud stand-in (stubs/cloud) as its servers. Prints the visible texts and writes target/start-consent.png and
 * target/start-screen.png. Not part of the normal test run (its name matches no test pattern):
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.log=true] [-Dstart.irEmitter=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = IrEmitter.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("start.log")) {
            // -Dstart.log=true: the app's log lines too.
            ShadowLog.stream = System.out;
        }
        AppStarter.useCloudStandIn();
        // -Dstart.irEmitter=true: the phone has an IR emitter (stubs/host/phone/IrEmitter).
        IrEmitter.setFitted(Boolean.getBoolean("start.irEmitter"));
        if (System.getProperty("start.device") != null) {
            // -Dstart.device=wifi-light|mesh-light|controller: that device stand-in is near the phone.
            devices.Air.phoneRadiosOn();
            devices.Air.placeByName(System.getProperty("start.device"));
        }
        ActivityController<MainActivity> controller = AppStarter.start();
        MainActivity activity = controller.get();
        print("hello screen", AppStarter.screen(activity));

        AppStarter.pass(2000);
        Dialog consent = AppStarter.shownDialog();
        if (consent == null) {
            System.out.println("== no consent dialog shown (consent given before)");
        } else {
            System.out.println("== dialog: " + AppStarter.title(consent));
            print("dialog", consent.getWindow().getDecorView());
            png(consent.getWindow().getDecorView(), "target/start-consent.png");
            AppStarter.agree(consent);
        }
        AppStarter.pass(1000);
        print("main screen", AppStarter.screen(activity));
        System.out.println("== tab labels:");
        for (int tab : new int[] {R.id.tab_device, R.id.tab_room, R.id.tab_ir, R.id.tab_setting}) {
            View button = activity.findViewById(tab);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                System.out.println("   " + String.join(" ", AppStarter.visibleTexts(button)));
            }
        }
        print("device tab", activity.findViewById(R.id.tab_view_container));
        png(AppStarter.screen(activity), "target/start-screen.png");
        controller.pause().stop().destroy();
        devices.Air.clear();
        CloudServer.stop();
        AppStarter.endProcess();
    }

    private static void print(String what, View root) {
        System.out.println("== " + what + ":");
        for (String text : AppStarter.visibleTexts(root)) {
            System.out.println("   " + text.replace('\n', ' '));
        }
    }

    private static void png(View view, String path) throws IOException {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            System.out.println("== " + path + ": view not laid out");
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== wrote " + file.getAbsolutePath());
    }
}
