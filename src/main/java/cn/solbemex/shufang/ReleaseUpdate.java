/*
 * Checks a fixed release feed for a newer Android build, downloads the package it announces into
 * the app cache, and proves the package before use. check() reads the manifest into memory and
 * builds an instance whose constructor validates each field. fetch() then streams the package
 * through receive(), which pins every request and redirect to the feed's origin. verify() accepts
 * a file only if its SHA-256, package name, version and signer certificates all match. Verified
 * files are stored as <sha>.apk in the directory UpdateFileProvider serves, so verifiedCache() can
 * recheck one later without downloading it again.
 */
package cn.solbemex.shufang;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class ReleaseUpdate {
    /**
     * Single origin for the whole update flow: checkOrigin compares manifest links and every
     * redirect target against this URI's scheme, host and port.
     */
    static final URI FEED = URI.create(BuildConfig.RELEASE_FEED);
    /**
     * Caps for receive: the manifest is buffered in memory, so its cap is small at 131,072 bytes,
     * while the package is streamed to disk with a cap of 167,772,160 bytes.
     */
    private static final int MANIFEST_LIMIT = 128 * 1024;
    private static final int APK_LIMIT = 160 * 1024 * 1024;

    final int build;
    final String version;
    final String notes;
    /**
     * Lowercase 64-digit hex SHA-256 of the package; it also names the cached file, so releases
     * with the same hash share one cache entry.
     */
    final String sha;
    private final URI download;

    /**
     * Validates one channel object, either from the feed or from description() output restored by
     * UpdateScreen; a missing key throws JSONException and a bad value throws IOException, so an
     * instance exists only with usable fields.
     */
    ReleaseUpdate(JSONObject android) throws Exception {
        version = android.getString("version");
        long value = android.getLong("build");
        // The build is read as a long and bounded to 1..Integer.MAX_VALUE so the int cast below
        // cannot wrap; for example, 4294967303 is rejected instead of silently becoming 7.
        if (value < 1 || value > Integer.MAX_VALUE || version.trim().isEmpty() || version.length() > 60) {
            throw new IOException("发布清单中的版本号无效。");
        }
        build = (int) value;
        notes = android.optString("notes", "");
        // Lowercased before the pattern check, so an uppercase digest in the manifest is accepted
        // and compares equal to the lowercase output of hex().
        sha = android.getString("sha256").toLowerCase(Locale.ROOT);
        if (!sha.matches("[0-9a-f]{64}")) {
            throw new IOException("发布清单缺少有效的文件校验值。");
        }
        download = new URI(android.getString("url"));
        checkOrigin(download);
        // Besides matching the feed origin, the package must sit under /downloads/; a path such as
        // /releases/app.apk is rejected.
        if (!download.getPath().startsWith("/downloads/")) {
            throw new IOException("发布清单中的下载位置无效。");
        }
    }

    /**
     * Writes the same keys the constructor reads, so the result can be passed back into the
     * constructor and go through the same checks; UpdateScreen uses this to keep a pending install
     * across activity recreation.
     */
    JSONObject description() throws JSONException {
        return new JSONObject()
                .put("build", build)
                .put("version", version)
                .put("notes", notes)
                .put("url", download.toString())
                .put("sha256", sha);
    }

    /**
     * Rechecks an already cached package without any network access; if the file is absent,
     * opening it inside verify throws.
     */
    File verifiedCache(Context context) throws Exception {
        File file = new File(UpdateFileProvider.directory(context), sha + ".apk");
        verify(context, file);
        return file;
    }

    static ReleaseUpdate check() throws Exception {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            receive(FEED, bytes, MANIFEST_LIMIT);
            try {
                JSONObject root = new JSONObject(bytes.toString("UTF-8"));
                // Only schema 1 is understood, and the Android entry is taken from
                // channels.android.
                if (root.getInt("schema") != 1) {
                    throw new IOException("无法识别此发布清单版本。");
                }
                return new ReleaseUpdate(root.getJSONObject("channels").getJSONObject("android"));
            } catch (JSONException exception) {
                throw new IOException("服务器返回的版本清单不完整，请稍后重试。", exception);
            }
        }
    }

    /**
     * Ports are compared as URI reports them, so an explicit default port counts as different: a
     * link with :443 yields 443 against -1 for the feed and is refused.
     */
    private static void checkOrigin(URI uri) throws IOException {
        if (!FEED.getScheme().equalsIgnoreCase(uri.getScheme())
                || !FEED.getHost().equalsIgnoreCase(uri.getHost())
                || FEED.getPort() != uri.getPort()
                || uri.getUserInfo() != null
                || uri.getFragment() != null) {
            throw new IOException("下载地址不属于已配置的发布服务。");
        }
    }

    // Follows at most three redirects by hand so every hop is checked against the feed origin.
    private static void receive(URI start, OutputStream output, int limit) throws Exception {
        URI current = start;
        for (int hop = 0; hop <= 3; hop++) {
            checkOrigin(current);
            HttpURLConnection connection = (HttpURLConnection) current.toURL().openConnection();
            // Automatic redirects are off so that each Location is resolved here and passed
            // through checkOrigin at the top of the next iteration.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            connection.setRequestProperty("Cache-Control", "no-cache");
            try {
                int status = connection.getResponseCode();
                if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) {
                        throw new IOException("发布服务缺少跳转地址。");
                    }
                    // A relative Location resolves against the current URI, so /downloads/x.apk
                    // becomes an absolute URI on the same host before it is checked.
                    current = current.resolve(location);
                    continue;
                }
                if (status != 200) {
                    throw new IOException("发布服务暂不可用（HTTP " + status + "），请稍后重试。");
                }
                // A declared length over the cap fails before any read; when the server sends no
                // length the value is -1, and only the running total below limits the size.
                long length = connection.getContentLengthLong();
                if (length > limit) {
                    throw new IOException("更新文件超过允许大小。");
                }
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[32 * 1024];
                    int total = 0;
                    for (int count; (count = input.read(buffer)) != -1; ) {
                        // The running count stops the transfer as soon as the cap is passed, even
                        // when the declared length was absent or wrong.
                        total += count;
                        if (total > limit) {
                            throw new IOException("更新文件超过允许大小。");
                        }
                        output.write(buffer, 0, count);
                    }
                }
                return;
            } finally {
                // Every hop's connection is released, including redirect hops and failed ones.
                connection.disconnect();
            }
        }
        throw new IOException("发布服务跳转次数过多。");
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) {
            // The unsigned shift and the mask take the high and low nibble of the sign-extended
            // byte, so 0xA3 yields "a3"; forDigit emits lowercase, which matches the stored sha.
            value.append(Character.forDigit((item >>> 4) & 0xF, 16));
            value.append(Character.forDigit(item & 0xF, 16));
        }
        return value.toString();
    }

    @SuppressWarnings("deprecation")
    private static Set<String> signatures(PackageInfo info) throws Exception {
        Signature[] values;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            values = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        } else {
            values = info.signatures;
        }
        if (values == null || values.length == 0) {
            throw new IOException("无法读取安装包签名。");
        }
        Set<String> result = new HashSet<>();
        for (Signature signature : values) {
            result.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    private void verify(Context context, File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32 * 1024];
            for (int count; (count = input.read(buffer)) != -1; ) {
                digest.update(buffer, 0, count);
            }
        }
        if (!sha.equals(hex(digest.digest()))) {
            throw new IOException("更新包校验失败（SHA-256 不一致），请稍后重新下载。");
        }

        PackageManager manager = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo downloaded = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        if (downloaded == null || !context.getPackageName().equals(downloaded.packageName)) {
            throw new IOException("安装包与当前应用的包名不一致。");
        }
        long downloadedBuild = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? downloaded.getLongVersionCode() : downloaded.versionCode;
        // The build must also exceed this app's VERSION_CODE, the build UpdateScreen reports as
        // current, so an older package or the one already installed is refused.
        if (downloadedBuild != build || !version.equals(downloaded.versionName)
                || downloadedBuild <= BuildConfig.VERSION_CODE) {
            throw new IOException("安装包版本与发布清单不一致，或已经安装。");
        }
        if (!signatures(downloaded).equals(signatures(manager.getPackageInfo(context.getPackageName(), flags)))) {
            throw new IOException("安装包签名与当前应用不一致。");
        }
    }

    /**
     * Returns a verified package, reusing the cached copy if it still verifies; a cached copy that
     * fails is deleted before a new download, and the call fails if that deletion does not
     * succeed.
     */
    File fetch(Context context) throws Exception {
        File directory = UpdateFileProvider.directory(context);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("无法创建更新缓存。");
        }
        File cached = new File(directory, sha + ".apk");
        if (cached.isFile()) {
            try {
                verify(context, cached);
                return cached;
            } catch (Exception exception) {
                if (!cached.delete()) {
                    throw new IOException("无法替换旧缓存。", exception);
                }
            }
        }
        // The download goes to a temporary name in the same directory, which UpdateFileProvider's
        // name pattern does not accept, and is renamed to <sha>.apk only after verify passes.
        File download = File.createTempFile("download-", ".apk", directory);
        try {
            // The stream is closed before verify so that buffered bytes reach the file first.
            try (OutputStream output = new BufferedOutputStream(new FileOutputStream(download))) {
                receive(this.download, output, APK_LIMIT);
            }
            verify(context, download);
            if (!download.renameTo(cached)) {
                throw new IOException("保存已验证的安装包失败。");
            }
        } finally {
            // After a successful rename the temporary file no longer exists; otherwise this
            // removes a partial or rejected download.
            if (download.exists()) {
                download.delete();
            }
        }
        return cached;
    }
}
