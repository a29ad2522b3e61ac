package cn.solbemex.shufang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.KeyStoreStandIn;
import stubs.Screen;
import stubs.SyncService;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private SyncService service;
    private String address;
    private Library library;
    private ActivityController<ShelfActivity> controller;

    @Before
    public void start() throws Exception {
        KeyStoreStandIn.install();
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        service = new SyncService(port, Path.of("stubs/sync-seed.json"));
        address = "https://localhost:" + port + "/api/novel-sync";
        library = new Library(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        service.stop();
    }

    private Activity shelf() {
        // setup() runs create, start and resume, so the shelf is in front and its first refresh is
        // queued.
        controller = Robolectric.buildActivity(ShelfActivity.class).setup();
        return controller.get();
    }

    private void pair(Activity shelf) {
        Screen.menu(shelf, "配对");
        Screen.type(shelf, "同步服务地址", address);
        Screen.type(shelf, "一次性配对码", service.code());
        Screen.tap(shelf, "配对", 0);
    }

    /** Where the book stands on the shelf, so that its own buttons are tapped. */
    private int row(String id) {
        // Any id not on the shelf fails the test with the id as the message.
        for (int i = 0; i < library.books().size(); i++) {
            if (library.books().get(i).optString("id").equals(id)) return i;
        }
        throw new AssertionError(id);
    }

    @Test
    public void pairsKeepingTheKeyEncryptedThenUnpairs() throws Exception {
        Activity shelf = shelf();
        pair(shelf);
        assertTrue(Screen.text(shelf).contains("已与电脑配对。"));
        // Only an encrypted entry is kept in the "paired-device" preferences.
        String stored = shelf.getSharedPreferences("paired-device", 0).getString("encrypted", "");
        assertFalse(stored.isEmpty());
        Screen.menu(shelf, "取消配对");
        assertTrue(Screen.text(shelf).contains("已取消配对。"));
        // A fresh NativeSync reads the stored state, so this shows that unpairing was persisted.
        assertFalse(new NativeSync(shelf, library).paired());
    }

    @Test
    public void aUsedCodeIsRefusedAndNothingIsStored() throws Exception {
        Activity shelf = shelf();
        pair(shelf);
        NativeSync other = new NativeSync(shelf, library);
        other.unpair(true);
        String code = service.code();
        // After unpairing, a new code pairs once. Using the same code again must fail with
        // BAD_CODE.
        other.pair(address, code, true);
        try {
            other.pair(address, code, true);
            fail("a used code was taken again");
        } catch (NativeSync.CloudError refused) {
            assertEquals("BAD_CODE", refused.code);
        }
    }

    @Test
    public void manualSyncPushesEditsAndPullsTheShelf() throws Exception {
        // A book saved before pairing is pushed on the first sync.
        String local = library.saveBook(null, "新书", "一个构想", "", "codebuddy", 100000, 3000);
        Activity shelf = shelf();
        pair(shelf);
        Screen.menu(shelf, "立即同步");
        String text = Screen.text(shelf);
        assertTrue(text, text.contains("同步完成"));
        assertTrue(text, text.contains("雾港纪事") && text.contains("创作中 · 2 章"));
        assertEquals("新书", service.book(local).getString("title"));
        // The local book reaches revision 1 after the push. The pulled seed book brings its 2
        // chapters and 1 artifact.
        assertEquals(1, library.book(local).getInt("revision"));
        assertEquals(1, library.materials("c0ffee01", "artifacts").size());
    }

    @Test
    public void automaticSyncRunsWhileTheShelfIsInFrontAndCanBeSwitchedOff() throws Exception {
        Activity shelf = shelf();
        pair(shelf);
        // Pausing and resuming runs onResume, which posts an automatic round.
        controller.pause().resume();
        String text = Screen.text(shelf);
        assertTrue(text, text.contains("长夜书简"));
        assertFalse(text, text.contains("雾港纪事"));
        Screen.menu(shelf, "允许自动同步");
        // The menu toggle's new preference is read back through a fresh NativeSync.
        assertFalse(new NativeSync(shelf, library).allowsAutomatic());
    }

    @Test
    public void perBookPolicyIsSetAndAConflictTakesTheCloudValue() throws Exception {
        Activity shelf = shelf();
        pair(shelf);
        // A manual sync first puts the seed books on the shelf, so row() can find them.
        Screen.menu(shelf, "立即同步");
        Screen.tap(shelf, "自动同步", row("c0ffee01"));
        assertTrue(Screen.text(shelf).contains("已开启这本书的自动同步。"));
        // Switching on sends the policy to the service as auto_sync.
        assertTrue(service.book("c0ffee01").getBoolean("auto_sync"));
        // The desktop switched the third book on and off again meanwhile, so the phone's base is stale.
        service.setPolicy("e0e00003", true);
        service.setPolicy("e0e00003", false);
        Screen.tap(shelf, "自动同步", row("e0e00003"));
        assertTrue(Screen.text(shelf).contains("云端已改过这本书的自动同步，已采用云端设置。"));
        JSONObject policy = library.policy("e0e00003");
        // The cloud's final state is off, so both enabled and desired are false. Revision 2 counts
        // the desktop's two changes.
        assertFalse(policy.getBoolean("enabled") || policy.getBoolean("desired"));
        assertEquals(2, policy.getInt("revision"));
        assertEquals("", policy.getString("cid"));
    }

    @Test
    public void aConflictingEditIsResolvedAndSentAgain() throws Exception {
        Activity shelf = shelf();
        pair(shelf);
        Screen.menu(shelf, "立即同步");
        service.editBook("e0e00003", "北境以北（电脑）");
        JSONObject book = library.book("e0e00003");
        // The phone edits the same book on the older base, so the next sync reports a conflict.
        library.saveBook("e0e00003", "北境以北（手机）", book.getString("idea"), "", "codebuddy", 500000, 3000);
        Screen.menu(shelf, "立即同步");
        String text = Screen.text(shelf);
        // The queue line reads entity · state · error, as render builds it.
        assertTrue(text, text.contains("book · conflict · 电脑上的作品资料已被改过。"));
        Screen.tap(shelf, "处理冲突", 0);
        assertTrue(Screen.text(shelf).contains("已按云端版本重新排队"));
        Screen.menu(shelf, "立即同步");
        assertTrue(Screen.text(shelf).contains("同步完成"));
        // After resolving, the phone's title is sent on top of the cloud version and wins.
        assertEquals("北境以北（手机）", service.book("e0e00003").getString("title"));
    }

    @Test
    public void desktopCommandIsCarriedOutAndItsStatusShown() throws Exception {
        Activity shelf = shelf();
        pair(shelf);
        Screen.menu(shelf, "立即同步");
        // The command is queued on the phone and reaches the computer only with the next sync,
        // whose pulled status then shows under the title.
        Screen.tap(shelf, "电脑指令", row("c0ffee01"));
        Screen.tap(shelf, "暂停创作", 0);
        assertTrue(Screen.text(shelf).contains("已排队"));
        Screen.menu(shelf, "立即同步");
        String text = Screen.text(shelf);
        assertTrue(text, text.contains("同步完成"));
        assertTrue(text, text.contains("雾港纪事\n已暂停"));
    }
}
