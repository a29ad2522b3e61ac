/*
 * Drives the in-app update flow for an activity: check for a release, offer it, download and
 * verify it, then hand it to the system installer. Each background step goes through run(), which
 * shows a progress dialog, runs the job on one shared worker thread, and delivers the result or
 * error back on the UI thread. When install permission is missing, the chosen release is held in
 * waiting and kept across recreation through save() and the constructor. result() resumes it once
 * the settings screen returns, so the flow depends on the host activity calling save() and
 * result().
 */
package cn.solbemex.shufang;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class UpdateScreen {
    /**
     * One static worker thread shared by all instances, so checks and downloads run strictly one
     * after another.
     */
    private static final ExecutorService DOWNLOAD = Executors.newSingleThreadExecutor();
    /**
     * Request codes result() uses to recognise the activity results this class started.
     */
    private static final int ALLOW_INSTALL = 5141;
    private static final int INSTALL = 5142;

    private final Activity activity;
    /**
     * Blocks a second job from this instance; set in run() and cleared on the UI thread when the
     * job ends.
     */
    private boolean busy;
    /**
     * Release awaiting install permission; non-null only between choosing to open settings and the
     * matching result.
     */
    private ReleaseUpdate waiting;

    UpdateScreen(Activity activity, Bundle state) {
        this.activity = activity;
        // A saved release is rebuilt through the ReleaseUpdate constructor, so it faces the same
        // validation; anything unreadable is dropped and the flow does not resume.
        if (state != null && state.containsKey("requested-install")) {
            try {
                this.waiting = new ReleaseUpdate(new JSONObject(state.getString("requested-install")));
            } catch (Exception ignored) {
                this.waiting = null;
            }
        }
    }

    void save(Bundle state) {
        if (this.waiting != null) {
            try {
                state.putString("requested-install", this.waiting.description().toString());
            } catch (Exception ignored) {
            }
        }
    }

    private interface Ready<T> {
        void show(T value);
    }

    private <T> void run(
            String pending,
            Callable<T> job,
            Ready<T> ready
    ) {
        // A request made while a job runs is ignored silently here; check() shows a toast for that
        // case before reaching this point.
        if (this.busy) {
            return;
        }
        this.busy = true;
        // The close button only dismisses the dialog; the job keeps running, and its result is
        // discarded when it arrives.
        AlertDialog dialog = new AlertDialog.Builder(this.activity)
                .setTitle("应用更新")
                .setMessage(pending)
                .setNegativeButton("关闭", null)
                .create();
        dialog.show();
        DOWNLOAD.execute(() -> {
            T value = null;
            Exception failure = null;
            try {
                value = job.call();
            } catch (Exception error) {
                failure = error;
            }
            final T result = value;
            final Exception error = failure;
            this.activity.runOnUiThread(() -> {
                // busy is cleared before the checks below, so a job whose dialog was closed or
                // whose activity is gone still frees the screen for a new request.
                this.busy = false;
                if (this.activity.isFinishing()
                        || this.activity.isDestroyed()
                        || !dialog.isShowing()) {
                    return;
                }
                dialog.dismiss();
                if (error != null) {
                    // Connection failures get one generic network message; any other error shows
                    // its own message, which ReleaseUpdate's exceptions word for the user, with a
                    // fallback when the message is null.
                    String reason = error instanceof UnknownHostException
                            || error instanceof ConnectException
                            || error instanceof SocketTimeoutException
                            ? "无法连接发布服务，请检查网络后重试。"
                            : error.getMessage();
                    new AlertDialog.Builder(this.activity)
                            .setTitle("更新未完成")
                            .setMessage(reason != null ? reason : "无法完成请求。")
                            .setNegativeButton("关闭", null)
                            .setPositiveButton("重新检查", (ignored, choice) -> this.check())
                            .show();
                } else {
                    ready.show(result);
                }
            });
        });
    }

    void check() {
        if (this.busy) {
            Toast.makeText(this.activity, "正在检查或下载更新", Toast.LENGTH_SHORT).show();
            return;
        }
        this.run("正在连接发布服务…", ReleaseUpdate::check, update -> {
            // Builds at or below this app's VERSION_CODE, the build this dialog names as current,
            // mean there is nothing newer.
            if (update.build <= BuildConfig.VERSION_CODE) {
                new AlertDialog.Builder(this.activity)
                        .setTitle("已是最新版本")
                        .setMessage("当前版本 1.5.1（7）")
                        .setPositiveButton("完成", null)
                        .show();
                return;
            }
            new AlertDialog.Builder(this.activity)
                    .setTitle("发现新版本 " + update.version)
                    .setMessage("当前 1.5.1 → " + update.version
                            + "\n\n" + (update.notes.isEmpty() ? "本次发布未附更新说明。" : update.notes))
                    .setNegativeButton("稍后", null)
                    .setPositiveButton("下载更新", (ignored, choice) -> this.download(update))
                    .show();
        });
    }

    private void download(ReleaseUpdate update) {
        this.run(
                "正在下载并校验安装包…",
                () -> update.fetch(this.activity.getApplicationContext()),
                file -> {
                    // With permission already granted, the verified file goes straight to the
                    // installer.
                    if (this.activity.getPackageManager().canRequestPackageInstalls()) {
                        this.install(file);
                        return;
                    }
                    new AlertDialog.Builder(this.activity)
                            .setTitle("允许安装此更新")
                            .setMessage("安装包已验证。请在系统设置中允许“长篇书房”安装应用，返回后由系统确认升级。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("打开系统设置", (ignored, choice) -> {
                                // Set before launching settings so result() knows which release to
                                // resume; cleared again if no settings screen can be opened.
                                this.waiting = update;
                                try {
                                    this.activity.startActivityForResult(
                                            new Intent(
                                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                    Uri.parse("package:" + this.activity.getPackageName())
                                            ),
                                            ALLOW_INSTALL
                                    );
                                } catch (ActivityNotFoundException error) {
                                    this.waiting = null;
                                    Toast.makeText(this.activity, "请在系统设置中为长篇书房开启“安装未知应用”", Toast.LENGTH_LONG).show();
                                }
                            })
                            .show();
                }
        );
    }

    private void install(File file) {
        // The URI names the file by its hash, the only form UpdateFileProvider accepts, and the
        // read grant lets the installer open it.
        Uri uri = UpdateFileProvider.uri(this.activity, file);
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setData(uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_RETURN_RESULT, true);
        try {
            this.activity.startActivityForResult(intent, INSTALL);
        } catch (ActivityNotFoundException | SecurityException error) {
            new AlertDialog.Builder(this.activity)
                    .setTitle("未能打开系统安装器")
                    .setMessage("请确认设备允许安装应用，再重新检查更新。")
                    .setPositiveButton("关闭", null)
                    .show();
        }
    }

    /**
     * Returns true for the two request codes this class issues and false otherwise, so the host
     * can route other results elsewhere.
     */
    boolean result(int request, int result) {
        if (request == INSTALL) {
            if (result != Activity.RESULT_OK) {
                Toast.makeText(this.activity, "安装未完成，可再次检查更新", Toast.LENGTH_LONG).show();
            }
            return true;
        }
        if (request != ALLOW_INSTALL) {
            return false;
        }
        // waiting is consumed once; without it, or without permission, the current version is
        // kept.
        ReleaseUpdate update = this.waiting;
        this.waiting = null;
        if (update == null || !this.activity.getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(this.activity, "已保留当前版本", Toast.LENGTH_SHORT).show();
            return true;
        }
        // The cached file is verified again before installing rather than trusting the earlier
        // check, and nothing is downloaded anew.
        this.run(
                "正在复核已下载的安装包…",
                () -> update.verifiedCache(this.activity.getApplicationContext()),
                this::install
        );
        return true;
    }
}
