/*
 * Exercises FaceDetectActivity for content "c1". A capture of the registered face ends with
 * RESULT_OK. Another face or an unreachable server ends with RESULT_FIRST_USER, and a failed
 * capture ends with an error dialog that closes the screen. The check helper drives one whole
 * attempt and returns the result code. Other tests cover the camera switch menu, the take button's
 * countdown and an unavailable camera.
 */
package com.example.sj.aobo.beginnerappasversion.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.sj.aobo.beginnerappasversion.AppTestSupport;
import com.example.sj.aobo.beginnerappasversion.R;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import service.Api;

public class FaceDetectActivityTest extends AppTestSupport {
    private static FaceDetectActivity launch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaceDetectActivity.class).putExtra("contentId", "c1");
        return Robolectric.buildActivity(FaceDetectActivity.class, intent).setup().get();
    }

    /** Checks the face that the camera sees, as the "c1" content's capture, and waits for the screen to end. */
    private static int check(String userId) throws Exception {
        // The picture must be set before launch, since the capture reads camera.picture when it
        // runs.
        System.setProperty("camera.picture", facePath(userId).toString());
        FaceDetectActivity activity = launch();
        // The attempt ends either with the activity finishing by itself or with an AlertDialog. A
        // dialog is confirmed with its positive button, and the looper is idled so the finish
        // takes effect before the result code is read.
        await(() -> activity.isFinishing() || ShadowDialog.getLatestDialog() instanceof AlertDialog);
        if (!activity.isFinishing()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(activity).getResultCode();
    }

    @Test
    public void theRegisteredFaceEndsOk() throws Exception {
        login();
        assertEquals(Activity.RESULT_OK, check("1001"));
    }

    @Test
    public void anotherFaceIsRefusedAfterThreeTries() throws Exception {
        login();
        // Face 1002 never matches the registered one, so the attempt ends refused with
        // RESULT_FIRST_USER.
        assertEquals(Activity.RESULT_FIRST_USER, check("1002"));
    }

    @Test
    public void anUnreachableServerEndsTheCheck() throws Exception {
        login();
        // Binding port 0 takes a free port, and closing the socket at once leaves it with no
        // listener, so requests to this baseUrl are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            Api.baseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        assertEquals(Activity.RESULT_FIRST_USER, check("1001"));
    }

    @Test
    public void theMenuSwitchesCamerasOnceBothAreFound() throws Exception {
        FaceDetectActivity activity = launch();
        View decor = activity.getWindow().getDecorView();
        // Searches the whole decor view because a menu item's view is outside the content layout.
        // The test waits for it to be enabled, and performClick returns true only if a click
        // listener handled it.
        await(() -> find(decor, view -> view.getId() == R.id.switch_camera && view.isEnabled()) != null);
        assertTrue(find(decor, view -> view.getId() == R.id.switch_camera).performClick());
    }

    @Test
    public void aFailedCaptureIsShownThenEndsTheScreen() throws Exception {
        // A path that does not exist makes the camera stub's copy throw, so the capture reports an
        // error whose dialog text begins with 抓拍异常.
        System.setProperty("camera.picture", "missing.jpg");
        FaceDetectActivity activity = launch();
        AlertDialog dialog = awaitDialog(AlertDialog.class);
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("抓拍异常"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theTakeButtonRestartsTheCountdown() {
        FaceDetectActivity activity = launch();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking take restarts the countdown, so after one second of main-looper time the tip
        // reads 2秒内抓拍.
        activity.findViewById(R.id.take_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2秒内抓拍", ((TextView) activity.findViewById(R.id.txtTip)).getText().toString());
    }

    @Test
    public void anUnavailableCameraIsToldAndTheScreenStays() {
        // With camera.unavailable set, the activity must toast the camera-state message and stay
        // open.
        System.setProperty("camera.unavailable", "true");
        FaceDetectActivity activity = launch();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("相机状态异常，请退出后检查拍照权限和摄像头状态后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
