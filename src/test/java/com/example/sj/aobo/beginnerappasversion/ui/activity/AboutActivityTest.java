/*
 * Drives AboutActivity under Robolectric: the version label, and the hidden log button whose click
 * should put the text found at the LOGCAT_FILE path both into tv_log and into my.log in the app's
 * external documents folder. Both tests go through clickLog, which shows and clicks that button.
 */
package com.example.sj.aobo.beginnerappasversion.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.example.sj.aobo.beginnerappasversion.AppTestSupport;
import com.example.sj.aobo.beginnerappasversion.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AboutActivityTest extends AppTestSupport {
    /**
     * Asserts that the button starts out GONE, then makes it visible before clicking. Returns the
     * file the activity is expected to write, without checking that it exists.
     */
    private static File clickLog(AboutActivity about) {
        View button = about.findViewById(R.id.btn_log);
        assertEquals(View.GONE, button.getVisibility());
        button.setVisibility(View.VISIBLE);
        button.performClick();
        return new File(about.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "my.log");
    }

    @Test
    public void showsTheVersionAndTheLogButtonCollectsTheLog() throws Exception {
        // Seeds the log source before launch, so the click has one known line to collect.
        Files.write(Paths.get(System.getenv("LOGCAT_FILE")), "I/BeginnerApp: started\n".getBytes());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("V1.2.20_release", ((TextView) about.findViewById(R.id.tv_about)).getText().toString());
        File myLog = clickLog(about);
        TextView log = about.findViewById(R.id.tv_log);
        await(() -> log.getText().length() > 0);
        assertEquals("I/BeginnerApp: started\n", log.getText().toString());
        assertEquals("I/BeginnerApp: started\n", new String(Files.readAllBytes(myLog.toPath())));
    }

    @Test
    public void aFailureIsAToast() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // A directory at my.log's path makes writing the file fail. The activity must report that
        // with a toast naming the file.
        new File(about.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "my.log").mkdirs();
        clickLog(about);
        await(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("my.log"));
    }
}
