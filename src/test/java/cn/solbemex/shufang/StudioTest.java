package cn.solbemex.shufang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.KeyStoreStandIn;
import stubs.PageHost;
import stubs.Phone;
import stubs.Screen;
import stubs.SyncService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHost.class)
public class StudioTest {
    private Library library;
    private SyncService service;

    @Before
    public void start() {
        library = new Library(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        // Only tests that called paired() started a service.
        if (service != null) service.stop();
    }

    /** Pairs with a fresh sync stand-in and pulls its shelf. */
    private void paired() throws Exception {
        KeyStoreStandIn.install();
        int port;
        // Opens a socket on port 0 to get a free port, then closes it so the service can bind to
        // it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        service = new SyncService(port, Path.of("stubs/sync-seed.json"));
        NativeSync sync = new NativeSync(RuntimeEnvironment.getApplication(), library);
        // Pairs with the service's one-time code, with automatic sync off, then runs one manual
        // sync to pull the seeded shelf.
        sync.pair("https://localhost:" + port + "/api/novel-sync", service.code(), false);
        sync.run();
    }

    @Test
    public void createsABookThatTheShelfThenShows() {
        Phone phone = new Phone(ShelfActivity.class);
        Screen.tap(phone.top(), "新建作品", 0);
        Activity studio = phone.top();
        Screen.tap(studio, "创建作品", 0);
        // Creating with no title or idea is refused with this message.
        assertTrue(Screen.text(studio).contains("请填写书名和构想。"));
        Screen.type(studio, "书名", "星港来信");
        Screen.type(studio, "构想", "一座港口收到来自未来的信。");
        Screen.type(studio, "文风", "轻快的第一人称");
        Screen.tap(studio, "创建作品", 0);
        String text = Screen.text(phone.top());
        assertTrue(text, text.contains("新作品已加入书架。") && text.contains("星港来信"));
        // The "文风" field is saved as the voice inside writing_style. get(0) works here because
        // this is the only book.
        assertEquals("轻快的第一人称", library.books().get(0).optJSONObject("writing_style").optString("voice"));
    }

    @Test
    public void editsTheStyleAndRefusesAStaleRevision() {
        String id = library.saveBook(null, "雾港纪事", "潮汐倒流。", "", "codebuddy", 100000, 3000);
        Phone phone = new Phone(ShelfActivity.class);
        Screen.tap(phone.top(), "创作室", 0);
        Activity studio = phone.top();
        Screen.type(studio, "主文风", "冷静克制");
        Screen.tap(studio, "保存文风", 0);
        assertTrue(Screen.text(studio).contains("文风已保存，等待同步。"));
        assertEquals("冷静克制", library.book(id).optJSONObject("writing_style").optString("voice"));
        // The sync took the first edit meanwhile; the page still holds revision 0.
        library.done(library.queue().get(0), 4);
        Screen.tap(studio, "保存文风", 0);
        // The page's second save carries the older revision and is refused, while the typed draft
        // is kept.
        assertTrue(Screen.text(studio).contains("作品资料已更新，草稿已保留。"));
    }

    @Test
    public void referencesCopiesAndOpensTheSourceOfAnInstruction() {
        // This saveBook overload also takes the writing style, which the quoted instruction reads.
        library.saveBook(null, "雾港纪事", "潮汐倒流。", "", "codebuddy", 100000, 3000, Data.json("voice", "冷静克制"));
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://zh.wikipedia.org/wiki/三幕剧"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "stubs.browser";
        info.activityInfo.name = "Browser";
        // Gives the link a resolvable activity, so opening the source leaves the app and appears
        // in phone.outside().
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(browser, info);
        Phone phone = new Phone(ShelfActivity.class);
        Screen.tap(phone.top(), "创作室", 0);
        Activity studio = phone.top();
        // Index 1 picks the second "引用" button on the page.
        Screen.tap(studio, "引用", 1);
        String text = Screen.text(studio);
        assertTrue(text, text.contains("以下是《雾港纪事》的主文风：冷静克制"));
        Screen.tap(studio, "复制", 1);
        assertTrue(studio.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText()
                .toString().contains("《雾港纪事》"));
        Screen.tap(studio, "出处", 0);
        assertEquals(browser.getData(), phone.outside().getData());
    }

    @Test
    public void keepsTheScratchDraftPerSlotAndFavourites() {
        library.saveBook(null, "雾港纪事", "潮汐倒流。", "", "codebuddy", 100000, 3000);
        Phone phone = new Phone(ShelfActivity.class);
        Screen.tap(phone.top(), "新建作品", 0);
        Screen.type(phone.top(), "随手记", "港口的钟慢了七分钟");
        Screen.tap(phone.top(), "收藏", 0);
        phone.back();
        // The note is stored under the shelf slot, and the favourite under its id "premise".
        assertEquals("{\"text\":\"港口的钟慢了七分钟\"}", library.meta("studio-draft:shelf"));
        assertEquals("[\"premise\"]", library.meta("studio-favourites"));
        Screen.tap(phone.top(), "新建作品", 0);
        String text = Screen.text(phone.top());
        // A favourite is marked with a star when the studio opens again.
        assertTrue(text, text.contains("★ 提炼核心设定"));
        phone.back();
        Screen.tap(phone.top(), "创作室", 0);
        Screen.type(phone.top(), "随手记", "书里的草稿");
        phone.back();
        // A note typed in a book's studio does not overwrite the shelf slot's note.
        assertEquals("{\"text\":\"港口的钟慢了七分钟\"}", library.meta("studio-draft:shelf"));
    }

    @Test
    public void chapterGuidanceGoesToTheDesktopAndComesBack() throws Exception {
        paired();
        Phone phone = new Phone(ShelfActivity.class);
        int row = 0;
        while (!library.books().get(row).optString("id").equals("c0ffee01")) row++;
        Screen.tap(phone.top(), "本章要求", row);
        Screen.type(phone.top(), "章号", "3");
        Screen.type(phone.top(), "写给电脑的本章要求", "让看守人第一次看见沉船");
        Screen.tap(phone.top(), "交给电脑", 0);
        assertTrue(Screen.text(phone.top()).contains("本章要求已排队"));
        phone.back();
        Screen.menu(phone.top(), "立即同步");
        assertTrue(Screen.text(phone.top()).contains("同步完成"));
        Screen.tap(phone.top(), "本章要求", row);
        Screen.type(phone.top(), "章号", "3");
        // After the sync, reading chapter 3 returns the guidance as the computer holds it.
        Screen.tap(phone.top(), "读取要求", 0);
        String text = Screen.text(phone.top());
        assertTrue(text, text.contains("电脑上的要求：让看守人第一次看见沉船"));
    }

    @Test
    public void brainstormsThroughThePairedComputer() throws Exception {
        paired();
        Phone phone = new Phone(ShelfActivity.class);
        Screen.tap(phone.top(), "创作室", 0);
        Screen.type(phone.top(), "想和电脑讨论的设想", "灯塔其实是时钟");
        Screen.tap(phone.top(), "问电脑", 0);
        String text = Screen.text(phone.top());
        // The answer comes from the sync service and quotes the idea that was sent.
        assertTrue(text, text.contains("若“灯塔其实是时钟”成真"));
    }
}
