/*
 * Shows the app's version text under an animated icon and holds a log viewer. The log button is
 * hidden in onCreate, but its click listener still points to onLogClick. onLogClick runs
 * collectLog on a background thread, which dumps logcat and saves a copy to a file. It then shows
 * the text in tv_log, or shows the error message in a toast.
 */
package com.example.sj.aobo.beginnerappasversion.ui.activity;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.sj.aobo.beginnerappasversion.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public final class AboutActivity extends AppCompatActivity {

    private static void onLogClick(AboutActivity activity, TextView tvLog, View view) {
        // collectLog blocks on process output and file I/O, so it runs on the io scheduler. Both
        // the result and any error are delivered on the main thread because they touch views.
        // String.valueOf turns a null exception message into the text "null" rather than failing.
        Single.fromCallable(() -> collectLog(activity))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(log -> tvLog.setText(log),
                        throwable -> Toast.makeText(activity, String.valueOf(throwable.getMessage()),
                                Toast.LENGTH_SHORT).show());
    }

    // Dumps the current logcat buffer and keeps a copy in the app's documents folder.
    private static String collectLog(AboutActivity activity) throws IOException {
        // The -d flag makes logcat print the buffer and exit, so readLine eventually returns null
        // and ends the loop.
        Process process = Runtime.getRuntime().exec("logcat -d");
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder log = new StringBuilder();
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            // readLine strips line terminators, so each line gets its newline back.
            log.append(line).append('\n');
        }
        reader.close();
        process.destroy();
        String text = log.toString();
        // getExternalFilesDir can return null when storage is unavailable; then mkdir is skipped
        // and new File(null, "my.log") is a bare relative path. Any write failure surfaces as an
        // IOException in the toast.
        File externalFilesDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (externalFilesDir != null && !externalFilesDir.exists()) {
            externalFilesDir.mkdir();
        }
        File file = new File(externalFilesDir, "my.log");
        // FileOutputStream truncates the file, so my.log holds only the latest dump.
        FileOutputStream stream = new FileOutputStream(file);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        stream.write(bytes);
        stream.close();
        return text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ImageView icon = findViewById(R.id.icon);
        TextView tvAbout = findViewById(R.id.tv_about);
        View btnLog = findViewById(R.id.btn_log);
        TextView tvLog = findViewById(R.id.tv_log);
        icon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.about));
        // Produces "V1.2.20_release".
        String version = String.format("V%s_%s", "1.2.20", "release");
        tvAbout.setText(version);
        btnLog.setVisibility(View.GONE);
        btnLog.setOnClickListener(view -> onLogClick(this, tvLog, view));
    }
}
