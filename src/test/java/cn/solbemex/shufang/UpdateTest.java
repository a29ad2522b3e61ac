package cn.solbemex.shufang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.PackageStandIn;
import stubs.Phone;
import stubs.ReleaseServer;
import stubs.Screen;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PackageStandIn.class)
public class UpdateTest {
    private ReleaseServer server;

    @Before
    public void sign() throws Exception {
        PackageStandIn.sign(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void checksDownloadsVerifiesAndInstallsAfterTheSettingsRoundTrip() throws Exception {
        // Both archive arguments are the real release here; the damaged-download case swaps only
        // the second one for a corrupted copy.
        server = new ReleaseServer(443, ReleaseServer.APK, ReleaseServer.APK);
        Phone phone = new Phone(ShelfActivity.class);
        Screen.menu(phone.top(), "检查更新");
        String text = Screen.text(phone.top());
        assertTrue(text, text.contains("发现新版本 1.5.2") && text.contains("修正长篇目录的排序"));
        Screen.tap(phone.top(), "下载更新", 0);
        assertTrue(Screen.text(phone.top()).contains("允许安装此更新"));
        Screen.tap(phone.top(), "打开系统设置", 0);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, phone.outside().getAction());
        // Plays the user switching the permission on in settings; it must be set before answering,
        // because the next outgoing intent, the install, follows from it.
        shadowOf(phone.top().getPackageManager()).setCanRequestPackageInstalls(true);
        // The result code is CANCELED, yet the install still follows, so the app goes by the
        // permission and not by this code.
        phone.answer(Activity.RESULT_CANCELED, null);
        Intent install = phone.outside();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("cn.solbemex.shufang.updates", install.getData().getAuthority());
        assertEquals("安装器：已安装 cn.solbemex.shufang 1.5.2（8）", PackageStandIn.install(phone.top(), install));
    }

    @Test
    public void aDownloadWhoseSha256DiffersIsRefused() throws Exception {
        Path damaged = Files.createTempFile("damaged", ".apk");
        byte[] bytes = Files.readAllBytes(ReleaseServer.APK);
        // Flipping the low bit of the middle byte keeps the size unchanged but alters the SHA-256,
        // so only the hash check can catch it.
        bytes[bytes.length / 2] ^= 1;
        Files.write(damaged, bytes);
        server = new ReleaseServer(443, ReleaseServer.APK, damaged);
        Phone phone = new Phone(ShelfActivity.class);
        Screen.menu(phone.top(), "检查更新");
        Screen.tap(phone.top(), "下载更新", 0);
        String text = Screen.text(phone.top());
        assertTrue(text, text.contains("更新未完成") && text.contains("更新包校验失败（SHA-256 不一致），请稍后重新下载。"));
    }
}
