/*
 * Checks the two QR screens by decoding the drawn bitmap with ZXing. GenPayQRActivity encodes its
 * qr extra and draws nothing without it. Its image opens a sheet whose first item starts an
 * ACTION_VIEW intent for that URL, or toasts when nothing can handle the intent. GenQRActivity
 * encodes the signed-in user's id and draws nothing when no user is signed in.
 */
package com.example.sj.aobo.beginnerappasversion.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.example.sj.aobo.beginnerappasversion.AppTestSupport;
import com.example.sj.aobo.beginnerappasversion.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class QrActivityTest extends AppTestSupport {
    private static final String URL = "https://example.com/pay?order=7";

    private static GenPayQRActivity payQr(String qr) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenPayQRActivity.class);
        // A null qr leaves the extra out entirely instead of putting a null value.
        return Robolectric.buildActivity(GenPayQRActivity.class, qr == null ? intent : intent.putExtra("qr", qr)).setup().get();
    }

    private static String decode(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Reads the ARGB pixels row by row with a stride equal to the width, the layout
        // RGBLuminanceSource takes.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // QRCodeReader throws when it finds no code, so an unreadable image fails the test instead
        // of returning null.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    private static void chooseSheetItem(ImageView qr) {
        qr.performClick();
        // The sheet is the latest dialog. Its list is found anywhere in the window, and position 0
        // is the item that opens the URL.
        ListView items = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), view -> view instanceof ListView);
        items.performItemClick(null, 0, 0);
    }

    @Test
    public void payQrDrawsTheExtraAndItsSheetOpensIt() throws Exception {
        GenPayQRActivity activity = payQr(URL);
        ImageView qr = activity.findViewById(R.id.iv_qr);
        await(() -> qr.getDrawable() != null);
        assertEquals(URL, decode(qr));
        chooseSheetItem(qr);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(URL, view.getDataString());
    }

    @Test
    public void payQrToastsWhenNothingCanOpenIt() throws Exception {
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException when no activity
        // resolves the intent, so the activity must catch it and show this toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ImageView qr = payQr(URL).findViewById(R.id.iv_qr);
        chooseSheetItem(qr);
        assertEquals("无法跳转，请检查您是否安装了浏览器！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payQrWithoutExtraDrawsNothing() throws Exception {
        ImageView qr = payQr(null).findViewById(R.id.iv_qr);
        // Nothing is awaited here. The sleep and the idle give background and main-thread work
        // time to run, so a drawable would have appeared by now if one were coming.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(qr.getDrawable());
    }

    @Test
    public void userQrShowsTheSignedInUsersId() throws Exception {
        login();
        ImageView qr = Robolectric.buildActivity(GenQRActivity.class).setup().get().findViewById(R.id.iv_qr);
        await(() -> qr.getDrawable() != null);
        assertEquals("1001", decode(qr));
    }

    @Test
    public void userQrWithoutUserIsEmpty() throws Exception {
        ImageView qr = Robolectric.buildActivity(GenQRActivity.class).setup().get().findViewById(R.id.iv_qr);
        // Same wait as the pay case: without a signed-in user, no drawable should appear.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(qr.getDrawable());
    }
}
