/*
 * Acts as a gate in front of login. If the stored "Ver" value is at least 61, it initializes the
 * SDKs and goes straight to LoginActivity. Otherwise it shows a non-cancelable agreement dialog
 * with two clickable links. Accepting initializes the SDKs, stores 61 and opens login. Declining,
 * or dismissing the dialog in any way, finishes the activity. Crash reporting and the login-device
 * record are set up only through initSdk, which runs only on one of those two paths.
 */
package com.example.sj.aobo.beginnerappasversion.ui.activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.callbacks.DialogCallbackExtKt;
import com.example.sj.aobo.beginnerappasversion.R;
import com.tencent.bugly.crashreport.CrashReport;

import kotlin.Unit;

import util.ProcessUtil;
import util.SpCache;

public final class GuideActivity extends AppCompatActivity {

    /**
     * Starts crash reporting, then records the version under "loginDevice".
     */
    private void initSdk() {
        Application application = getApplication();
        initTelemetry(application);
        recordLoginDevice();
    }

    private SpannableStringBuilder buildAgreementText() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The spans are character offsets into R.string.login_text. The end offset is exclusive,
        // so 78–84 and 85–91 each cover six characters. Changing that string means moving these
        // offsets.
        builder.append(getText(R.string.login_text));
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                GuideActivity.this.startActivity(new Intent(GuideActivity.this, ContractActivity.class));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Links take the theme link color without an underline.
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        }, 78, 84, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                GuideActivity.this.startActivity(new Intent(GuideActivity.this, PrivacyActivity.class));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        }, 85, 91, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    private CrashReport.UserStrategy createSdkConfig(Context context) {
        String packageName = context.getPackageName();
        // A null process name is treated as the main process, so reporting stays on.
        String processName = ProcessUtil.getProcessName(android.os.Process.myPid());
        CrashReport.UserStrategy config = new CrashReport.UserStrategy(context);
        // Only the main process reports.
        config.setUploadProcess(processName == null || processName.equals(packageName));
        return config;
    }

    private void initTelemetry(Application application) {
        CrashReport.setIsDevelopmentDevice(application, false);
        Context appContext = application.getApplicationContext();
        CrashReport.initCrashReport(appContext, "YOUR_APP_ID", false, createSdkConfig(appContext));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        TextView tvVersionName = findViewById(R.id.tvVersionName);
        // A missing "Ver" reads as -1, so a fresh install always shows the dialog.
        SharedPreferences sharedPreferences = getSharedPreferences("VERSION_NAME", MODE_PRIVATE);
        // The agreement was already accepted for this version.
        if (sharedPreferences.getInt("Ver", -1) >= 61) {
            initSdk();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        tvVersionName.setText("1.2.20");
        SpannableStringBuilder builder = buildAgreementText();
        MaterialDialog dialog = new MaterialDialog(this, MaterialDialog.Companion.getDEFAULT_BEHAVIOR());
        dialog.title(null, "\u7528\u6237\u534f\u8bae\u4e0e\u9690\u79c1\u653f\u7b56");
        // Back presses and outside taps cannot close the dialog; only its buttons can.
        dialog.cancelable(false);
        dialog.message(null, builder, settings -> {
            // Without LinkMovementMethod, the ClickableSpans in the message do not receive taps.
            settings.getMessageTextView().setMovementMethod(LinkMovementMethod.getInstance());
            return Unit.INSTANCE;
        });
        dialog.negativeButton(null, "\u6682\u4e0d\u4f7f\u7528", it -> {
            finish();
            return Unit.INSTANCE;
        });
        // SDK setup runs before the acceptance is saved with apply(), which writes asynchronously.
        // On the next launch the version check then skips the dialog.
        dialog.positiveButton(null, "\u540c\u610f", it -> {
            initSdk();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("Ver", 61);
            editor.apply();
            startActivity(new Intent(GuideActivity.this, LoginActivity.class));
            finish();
            return Unit.INSTANCE;
        });
        // Any dismissal finishes the activity, so the app is not reachable without accepting.
        DialogCallbackExtKt.onDismiss(dialog, it -> {
            finish();
            return Unit.INSTANCE;
        });
        dialog.show();
    }

    /**
     * Stores the hard-coded version string in SpCache under "loginDevice" and returns that same
     * string.
     */
    private String recordLoginDevice() {
        SpCache.getInstance().put("loginDevice", "1.2.20");
        return "1.2.20";
    }
}
