/*
 * Takes the "qr" string extra and encodes it into a QR bitmap on the computation scheduler, then
 * shows the bitmap in iv_qr. Tapping the image opens a one-item action sheet whose item passes the
 * same string to openUrl. openUrl launches ACTION_VIEW with that string as a URI. The rendering
 * subscription is kept in disposable so onDestroy can cancel a render that is still running.
 */
package com.example.sj.aobo.beginnerappasversion.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.sj.aobo.beginnerappasversion.R;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.hmsscankit.WriterException;
import com.huawei.hms.ml.scan.HmsBuildBitmapOption;
import com.huawei.hms.ml.scan.HmsScanBase;

import java.util.Objects;

import logging.Logger;

import dialog.ActionSheet;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import util.DisplayUtil;

public final class GenPayQRActivity extends AppCompatActivity {
    private ImageView qrImage;
    /**
     * Set in onSubscribe; stays null when there is no "qr" extra.
     */
    private Disposable disposable;

    private Bitmap buildQrBitmap(String content) {
        // 200dp is converted to pixels and used for both sides; at density 3 that gives a 600×600
        // bitmap. margins is only logged. The builder's quiet zone comes from setBitmapMargin(1).
        int width = DisplayUtil.dp2px(this, 200.0F);
        int margins = DisplayUtil.dp2px(this, 16.0F);
        HmsBuildBitmapOption option = new HmsBuildBitmapOption.Creator().setBitmapBackgroundColor(Color.WHITE)
                .setBitmapColor(Color.BLACK).setBitmapMargin(1).create();
        Logger.debug("width:%d\tmargins:%d", width, margins);
        Bitmap bitmap;
        try {
            // An encoding failure returns null instead of throwing.
            bitmap = ScanUtil.buildBitmap(content, HmsScanBase.QRCODE_SCAN_TYPE, width, width, option);
        } catch (WriterException e) {
            Logger.error(e);
            bitmap = null;
        }
        return bitmap;
    }

    private static Bitmap createQrBitmap(GenPayQRActivity activity, String content) {
        Bitmap bitmap = activity.buildQrBitmap(content);
        // Turns a null bitmap into an exception, so the Single reports onError instead of
        // emitting. The image is then left empty.
        return Objects.requireNonNull(bitmap);
    }

    private static void showActionDialog(GenPayQRActivity activity, String url, View view) {
        // The sheet has only one item, so the click handler passes position along and openUrl
        // ignores it.
        String[] items = {"\u8bc6\u522b\u56fe\u4e2d\u4e8c\u7ef4\u7801"};
        ActionSheet sheet = new ActionSheet(activity, items, null).setTitle("\u9009\u62e9\u60a8\u7684\u64cd\u4f5c")
                .setItemTextColor(Color.parseColor("#0076ff")).setItemTextSize(14.5F);
        sheet.setOnItemClickListener((parent, itemView, position, id) ->
                openUrl(url, activity, parent, itemView, position, id));
        sheet.show();
    }

    private static void openUrl(String url, GenPayQRActivity activity, AdapterView<?> parent, View view,
            int position, long id) {
        try {
            // Catching here keeps a missing URL, or a missing handler for ACTION_VIEW on this URI,
            // from crashing; a toast is shown instead.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity.getApplicationContext(),
                    "\u65e0\u6cd5\u8df3\u8f6c\uff0c\u8bf7\u68c0\u67e5\u60a8\u662f\u5426\u5b89\u88c5\u4e86\u6d4f\u89c8\u5668\uff01",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gen_pay_qr);
        qrImage = findViewById(R.id.iv_qr);
        Intent intent = getIntent();
        String qr;
        if (intent != null) {
            qr = intent.getStringExtra("qr");
        } else {
            qr = null;
        }
        // Without an extra, nothing is rendered and disposable stays null. The click listener
        // below is still attached and passes a null URL.
        if (qr != null) {
            Single.fromCallable(() -> createQrBitmap(this, qr))
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<Bitmap>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            // Kept so onDestroy can dispose it; that stops onSuccess from touching
                            // qrImage after the activity is gone.
                            disposable = d;
                        }

                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            qrImage.setImageBitmap(bitmap);
                        }

                        // Errors, including the null bitmap case, are dropped and leave the image
                        // blank.
                        @Override
                        public void onError(Throwable e) {
                        }
                    });
        }
        qrImage.setOnClickListener(view -> showActionDialog(this, qr, view));
    }

    @Override
    protected void onDestroy() {
        // The nested checks reduce to one rule: dispose only when a subscription exists and is not
        // yet disposed.
        if (!(disposable != null && disposable.isDisposed())) {
            if (disposable != null) {
                disposable.dispose();
            }
        }
        super.onDestroy();
    }
}
