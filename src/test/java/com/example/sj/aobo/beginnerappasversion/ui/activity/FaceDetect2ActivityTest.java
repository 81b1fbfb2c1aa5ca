/*
 * Runs FaceDetect2Activity for content "c2", with camera.picture naming the stored face picture of
 * a user id. Before each test a user is logged in and face 1001 is put in SpCache as faceBase64,
 * so a capture of 1001 matches and one of 1002 does not. The tests cover repeated matching runs, a
 * mismatch with retry, a refused submit, and an unavailable camera.
 */
package com.example.sj.aobo.beginnerappasversion.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.example.sj.aobo.beginnerappasversion.AppTestSupport;
import com.example.sj.aobo.beginnerappasversion.R;
import com.example.sj.aobo.beginnerappasversion.viewmodel.CameraViewModel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import util.SpCache;

public class FaceDetect2ActivityTest extends AppTestSupport {
    @Before
    public void registerFace() throws Exception {
        login();
        SpCache.getInstance().put("faceBase64", face("1001"));
    }

    /**
     * Points camera.picture at userId's face file, then builds the activity with contentId "c2"
     * and takes it through setup.
     */
    private static FaceDetect2Activity capture(String userId) {
        System.setProperty("camera.picture", facePath(userId).toString());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaceDetect2Activity.class).putExtra("contentId", "c2");
        return Robolectric.buildActivity(FaceDetect2Activity.class, intent).setup().get();
    }

    @Test
    public void aMatchIsSavedThenSubmittedThenCheckedThenDone() throws Exception {
        // The first two matching captures each finish with RESULT_OK. A third must instead leave
        // status 2 in faceLiveData and keep the screen open, so the outcome depends on how many
        // captures came before.
        for (int run = 0; run < 2; run++) {
            FaceDetect2Activity activity = capture("1001");
            await(activity::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        }
        FaceDetect2Activity done = capture("1001");
        // The same owner yields the activity's own CameraViewModel, so its faceLiveData holds the
        // last result the activity received.
        CameraViewModel viewModel = new ViewModelProvider(done).get(CameraViewModel.class);
        await(() -> viewModel.faceLiveData().getValue() != null);
        assertEquals(2, viewModel.faceLiveData().getValue().getData().getStatus());
        assertFalse(done.isFinishing());
    }

    @Test
    public void aMismatchIsReportedAndRetried() throws Exception {
        FaceDetect2Activity activity = capture("1002");
        TextView tip = activity.findViewById(R.id.txtTip);
        // The tip is hidden while a capture is being checked. After the mismatch dialog it shows
        // again, reset to the three-second countdown text.
        await(() -> tip.getVisibility() == View.GONE);
        TextView words = DialogCustomViewExtKt.getCustomView(awaitDialog(MaterialDialog.class)).findViewById(R.id.tv_words);
        await(() -> words.getText().toString().startsWith("识别不通过人脸不匹配,差异"));
        await(() -> tip.getVisibility() == View.VISIBLE);
        assertEquals("3秒内抓拍", tip.getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aRefusedSubmitOffersRetryOrExit() throws Exception {
        // With /submitFace set to answer code 1 and 提交失败, even a matching face fails to submit.
        // The AlertDialog must show that message and offer 重试 as its positive button; the negative
        // button finishes the screen.
        answer("/submitFace", 1, "提交失败");
        FaceDetect2Activity activity = capture("1001");
        AlertDialog dialog = awaitDialog(AlertDialog.class);
        assertEquals("提交失败", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("重试", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnavailableCameraIsToldAndTheScreenStays() {
        // With camera.unavailable set, the activity must toast the camera-state message and stay
        // open rather than finish.
        System.setProperty("camera.unavailable", "true");
        FaceDetect2Activity activity = capture("1001");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("相机状态异常，请退出后检查拍照权限和摄像头状态后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
