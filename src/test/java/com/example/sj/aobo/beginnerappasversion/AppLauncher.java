/*
 * Resolves the activity class by name and fills an Intent from the extras property. It brings the
 * activity up to resumed with Robolectric, then renders its decor view into a bitmap and writes
 * that out.
 */
package com.example.sj.aobo.beginnerappasversion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a phone would, not part of the test run:
 * {@code mvn -q test -Dtest=AppLauncher [-Dactivity=GenPayQRActivity] [-Dextras=qr=https://example.com]}.
 * Launches the activity (default GuideActivity, the launcher) with the string extras, runs the main
 * looper for two seconds and saves the window, with any dialog over it, to target/screens/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        String name = System.getProperty("activity", "GuideActivity");
        // An unknown name throws ClassNotFoundException, and a class that isn't an Activity throws
        // ClassCastException.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + ".ui.activity." + name)
                .asSubclass(Activity.class);
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), type);
        // Each item splits at its first '=', so a=b=c gives key a and value b=c. Items with no key
        // are skipped, and values can't hold commas.
        for (String extra : System.getProperty("extras", "").split(",")) {
            int eq = extra.indexOf('=');
            if (eq > 0) {
                intent.putExtra(extra.substring(0, eq), extra.substring(eq + 1));
            }
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // A hundred rounds of idling and 20 ms sleeps run the posted tasks while real time passes
        // for background work.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            // Half-transparent black dims the activity before the dialog is drawn centred on top.
            canvas.drawARGB(0x80, 0, 0, 0);
            canvas.translate((screen.getWidth() - top.getWidth()) / 2F, (screen.getHeight() - top.getHeight()) / 2F);
            top.draw(canvas);
        }
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens when it is missing, so the write doesn't fail on the folder.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }
}
