/*
 * Tests MainActivity's home screen: bottom navigation, ViewPager and title kept in step; the title
 * fading with the app bar; the double-back exit; and the user's face loaded into the xiangqing
 * image. Face loading is checked for several outcomes: a normal answer, a token the restarted
 * server no longer knows, a refused relogin, a failed /face answer and no server at all. Result
 * code 172 must fetch the face again.
 */
package com.example.sj.aobo.beginnerappasversion.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.example.sj.aobo.beginnerappasversion.AppTestSupport;
import com.example.sj.aobo.beginnerappasversion.R;
import com.example.sj.aobo.beginnerappasversion.ui.fragment.ExamFragment;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;
import service.Api;
import service.UserService;
import util.SpCache;

public class MainActivityTest extends AppTestSupport {
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static boolean faceShown(MainActivity main) {
        // Any other drawable, or a bitmap whose pixel at (96, 96) lacks a red channel above 200,
        // is not taken as the face.
        ImageView head = main.findViewById(R.id.xiangqing);
        return head.getDrawable() instanceof BitmapDrawable
                && Color.red(((BitmapDrawable) head.getDrawable()).getBitmap().getPixel(96, 96)) > 200;
    }

    /** The blocking dialog's message; confirming it closes the screen. */
    private static String confirmBlockingDialog(MainActivity main) throws Exception {
        MaterialDialog dialog = awaitDialog(MaterialDialog.class);
        // The message is read before the click because confirming dismisses the dialog.
        String message = ((TextView) dialog.findViewById(com.afollestad.materialdialogs.R.id.md_text_message)).getText().toString();
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        assertTrue(main.isFinishing());
        return message;
    }

    @Test
    public void navigationPagesAndTitleKeepInStep() {
        login();
        MainActivity main = launch();
        ViewPager pager = main.findViewById(R.id.view_pager);
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        TextView title = main.findViewById(R.id.tv_title);
        // Turning the pager to page 2 must select the exam item, set 考试 as the title and load the
        // exam page with the user's id number as sfzmhm.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.navigation_exam, navigation.getSelectedItemId());
        assertEquals("考试", title.getText().toString());
        // Page 2 is an ExamFragment whose view is the WebView itself. Exactly one reload is
        // expected after switching to it.
        WebView exam = (WebView) ((ExamFragment) ((adapter.MainPagerAdapter) pager.getAdapter()).getFragment(2)).getView();
        assertEquals(Api.baseUrl + "exam?sfzmhm=" + SFZMHM, shadowOf(exam).getLastLoadedUrl());
        assertEquals(1, shadowOf(exam).getReloadInvocations());
        // The other direction: choosing the help item must turn the pager to page 3 and set 帮助 as
        // the title.
        navigation.setSelectedItemId(R.id.navigation_help);
        assertEquals(3, pager.getCurrentItem());
        assertEquals("帮助", title.getText().toString());
    }

    @Test
    public void titleFadesTowardTheMiddleOfTheScroll() {
        MainActivity main = launch();
        AppBarLayout appBar = main.findViewById(R.id.appBar);
        TextView title = main.findViewById(R.id.tv_title);
        // For a scroll range of 200, an offset of -100 must give alpha 0, -50 must give 0.5, and
        // -200 must give exactly 1. The first two allow a tolerance of 0.02.
        int range = appBar.getTotalScrollRange();
        main.onOffsetChanged(appBar, -range / 2);
        assertEquals(0F, title.getAlpha(), 0.02F);
        main.onOffsetChanged(appBar, -range / 4);
        assertEquals(0.5F, title.getAlpha(), 0.02F);
        main.onOffsetChanged(appBar, -range);
        assertEquals(1F, title.getAlpha(), 0F);
    }

    @Test
    public void onlyASecondBackWithin500msCloses() throws Exception {
        MainActivity main = launch();
        // The first back only arms the exit. After the 600 ms pause, the next back counts as a
        // first one again, and only the back right after it, within 500 ms, finishes.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        Thread.sleep(600);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theFaceIsShownCircleCroppedCachedAndOpensLarge() throws Exception {
        login();
        MainActivity main = launch();
        // Besides showing the face, the activity caches it: faceBase64Url must then equal the test
        // face data for 1001.
        await(() -> faceShown(main) && !SpCache.getInstance().getString("faceBase64").isEmpty());
        assertEquals(face("1001"), SpCache.getInstance().getString("faceBase64Url"));
        ImageView head = main.findViewById(R.id.xiangqing);
        // A fully transparent corner pixel shows that the bitmap was cropped to a circle.
        assertEquals(0, Color.alpha(((BitmapDrawable) head.getDrawable()).getBitmap().getPixel(0, 0)));
        head.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anUnknownTokenLeadsToReloginAndTheFace() throws Exception {
        UserService users = login();
        String token = users.getToken();
        // The restarted server no longer knows the token from login. The face still appearing,
        // with a new token, shows the activity logged in again on its own.
        stopServer();
        startServer();
        MainActivity main = launch();
        await(() -> faceShown(main));
        assertNotEquals(token, users.getToken());
    }

    @Test
    public void aRefusedReloginIsABlockingTip() throws Exception {
        // No login() first, so the relogin is refused. Its 身份证号或密码错误 message must come in a dialog
        // whose confirmation finishes the screen.
        assertEquals("身份证号或密码错误", confirmBlockingDialog(launch()));
    }

    @Test
    public void aFailedAnswerIsABlockingDialog() throws Exception {
        login();
        // With /face set to answer code 1 and 未采集人脸, that message must come back in the blocking
        // dialog.
        answer("/face", 1, "未采集人脸");
        assertEquals("未采集人脸", confirmBlockingDialog(launch()));
    }

    @Test
    public void anUnreachableServerIsAToast() throws Exception {
        // With the server stopped, the failure is only a toast starting with 网络异常, not a blocking
        // dialog.
        stopServer();
        launch();
        await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("网络异常"));
    }

    @Test
    public void result172ReloadsTheFace() throws Exception {
        login();
        MainActivity main = launch();
        await(() -> !SpCache.getInstance().getString("faceBase64Url").isEmpty());
        // Clearing the cached value first makes the wait below prove that result 172 fetched the
        // face again, rather than finding the old value.
        SpCache.getInstance().put("faceBase64Url", "");
        shadowOf(main).callOnActivityResult(172, Activity.RESULT_OK, null);
        await(() -> !SpCache.getInstance().getString("faceBase64Url").isEmpty());
    }
}
