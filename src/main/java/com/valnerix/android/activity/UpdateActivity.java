package com.valnerix.android.activity;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.valnerix.android.R;
import com.valnerix.android.constant.Constant;
import com.valnerix.android.helper.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * The screen MainActivity opens from the server config. With action "update" it shows the release
 * note and links to the new version: the store of this device's maker when one was given,
 * otherwise the default store page or APK. With action "chameleon" it shows the promoted app's
 * icon, title and description and links to it the same way. A store link opens through
 * Helper.goToAppInPlayMarketURL; an APK is downloaded and handed to Helper.installApk.
 */
public class UpdateActivity extends AppCompatActivity {

    private Helper helper;
    private ProgressBar progress;
    private Button btnUpdate;
    /**
     * Which extras fill these depends on the action and on "isVisible"; apkName is only read when
     * isApk is true.
     */
    private String url, apkName;
    private boolean isApk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so the views inflate with it.
        helper = Helper.getInstance(this);
        setTheme(helper.isThemeDark() ? R.style.AppThemeDarkMode : R.style.AppThemeLightMode);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        ImageView icon = findViewById(R.id.update_icon);
        TextView title = findViewById(R.id.update_title);
        TextView text = findViewById(R.id.update_text);
        Button btnSkip = findViewById(R.id.update_skip);
        btnUpdate = findViewById(R.id.update_button);
        progress = findViewById(R.id.update_progress);

        Intent intent = getIntent();
        if ("chameleon".equals(intent.getAction())) {
            // Without the extra the link is treated as a store page, not an APK.
            isApk = intent.getBooleanExtra("isApk", false);
            url = intent.getStringExtra("url");
            apkName = intent.getStringExtra("apkName");
            title.setText(intent.getStringExtra("title"));
            text.setText(intent.getStringExtra("description"));
            Glide.with(this).load(intent.getStringExtra("icon")).centerInside().placeholder(android.R.drawable.sym_def_app_icon).into(icon);
            btnUpdate.setText(R.string.scr_install);
        } else {
            title.setText(R.string.scr_update_title);
            text.setText(intent.getStringExtra("releaseNote"));
            icon.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
            // Without skip, MainActivity has already finished, so this screen is the only way on.
            btnSkip.setVisibility(intent.getBooleanExtra("isSkipVisible", true) ? View.VISIBLE : View.GONE);
            // The store of this device's maker comes before the default link.
            if (intent.getBooleanExtra("isVisible", false)) {
                // A maker's store link always opens as a store page: isApk stays false and apkName
                // stays unset here.
                url = intent.getStringExtra("url");
            } else {
                isApk = intent.getBooleanExtra("defaultIsApk", false);
                url = intent.getStringExtra("defaultUrl");
                apkName = intent.getStringExtra("defaultApkName");
            }
        }

        btnSkip.setOnClickListener(v -> finish());
        btnUpdate.setOnClickListener(v -> openLink());
    }

    /**
     * A store link opens at once; an APK first needs both storage permissions, and after a request
     * the download starts from onRequestPermissionsResult.
     */
    private void openLink() {
        if (!isApk) {
            helper.goToAppInPlayMarketURL(url);
        } else if (helper.isReadAndWriteExternalPermissionGranted()) {
            downloadApk();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, Constant.PERMISSION_DOWNLOAD_APK);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The helper is asked again instead of reading grantResults, so the download starts only
        // when both permissions are granted. On a refusal nothing happens, and the next tap asks
        // again.
        if (requestCode == Constant.PERMISSION_DOWNLOAD_APK && helper.isReadAndWriteExternalPermissionGranted()) {
            downloadApk();
        }
    }

    /**
     * Downloads the APK into the public Downloads folder off the main thread, then asks the system
     * to install it. The button stays disabled while the download runs.
     */
    private void downloadApk() {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        folder.mkdirs();
        // ".apk" is added only when missing: "app" becomes "app.apk", "app.apk" stays as it is. An
        // existing file of that name is overwritten.
        File file = new File(folder, apkName.endsWith(".apk") ? apkName : apkName + ".apk");
        progress.setVisibility(View.VISIBLE);
        // Disabled so a second tap can't start another download into the same file.
        btnUpdate.setEnabled(false);

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
                    // Copied in 8 KB chunks; read returns -1 only at the end of the stream.
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    return true;
                } catch (IOException e) {
                    // Any I/O error, including one after part of the file was written, reports the
                    // download as failed.
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean isDownloaded) {
                progress.setVisibility(View.GONE);
                // Enabled again in both cases, so a failed download can be tried again.
                btnUpdate.setEnabled(true);
                if (isDownloaded) {
                    helper.installApk(file.getAbsolutePath());
                } else {
                    Toast.makeText(UpdateActivity.this, R.string.scr_download_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
