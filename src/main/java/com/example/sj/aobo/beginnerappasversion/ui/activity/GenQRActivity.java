/*
 * Renders the signed-in user's id as a QR code. loadUserQr gets the user from the UserService
 * registered in Koin. If there is a user, it encodes the id on the computation scheduler and sets
 * the bitmap on iv_qr on the main thread. The subscription is kept in disposable so onDestroy can
 * cancel a pending render.
 */
package com.example.sj.aobo.beginnerappasversion.ui.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.sj.aobo.beginnerappasversion.R;
import com.example.sj.aobo.beginnerappasversion.model.entity.User;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.hmsscankit.WriterException;
import com.huawei.hms.ml.scan.HmsBuildBitmapOption;
import com.huawei.hms.ml.scan.HmsScanBase;

import java.util.Objects;

import logging.Logger;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.koin.java.KoinJavaComponent;

import service.UserService;

import util.DisplayUtil;

public final class GenQRActivity extends AppCompatActivity {
    private Disposable disposable;
    private ImageView qrImage;

    private Bitmap buildQrBitmap(String content) {
        // 200dp in pixels for both width and height; margins is computed only for the debug log.
        int width = DisplayUtil.dp2px(this, 200.0F);
        int margins = DisplayUtil.dp2px(this, 16.0F);
        HmsBuildBitmapOption option = new HmsBuildBitmapOption.Creator().setBitmapBackgroundColor(Color.WHITE)
                .setBitmapColor(Color.BLACK).setBitmapMargin(1).create();
        Logger.debug("width:%d\tmargins:%d", width, margins);
        Bitmap bitmap;
        try {
            // An encoding failure is logged and becomes null. createUserQr then turns that null
            // into an error.
            bitmap = ScanUtil.buildBitmap(content, HmsScanBase.QRCODE_SCAN_TYPE, width, width, option);
        } catch (WriterException e) {
            Logger.error(e);
            bitmap = null;
        }
        return bitmap;
    }

    private void loadUserQr() {
        // A null user means no render and no subscription, so the image stays empty.
        User user = ((UserService) KoinJavaComponent.get(UserService.class)).getUser();
        if (user != null) {
            Single.fromCallable(() -> createUserQr(this, user))
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<Bitmap>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            disposable = d;
                        }

                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            qrImage.setImageBitmap(bitmap);
                        }

                        // Failures, including a null bitmap, leave the image blank.
                        @Override
                        public void onError(Throwable e) {
                        }
                    });
        }
    }

    private static Bitmap createUserQr(GenQRActivity activity, User user) {
        Bitmap bitmap = activity.buildQrBitmap(user.getUserId());
        return Objects.requireNonNull(bitmap);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gen_qr);
        qrImage = findViewById(R.id.iv_qr);
        // Must run after qrImage is assigned, because onSuccess writes to it.
        loadUserQr();
    }

    @Override
    protected void onDestroy() {
        // No subscription exists when there was no user to encode.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        super.onDestroy();
    }
}
