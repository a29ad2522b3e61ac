/*
 * The app's host here: starts 长篇书房 under Robolectric with the stand-ins registered (device
 * keystore, page host, package system, release server on port 443, a browser for links), follows
 * the app's own intents through Phone, and takes plain commands on standard input, printing the
 * screen's visible texts after each:
 *   tap TEXT [#N]   type HINT=VALUE   menu TITLE   back   page JS   file PATH   shot FILE   quit
 * Intents for other apps are answered as those apps would: the settings screen allows installing,
 * the installer installs, the browser shows the link; the document picker waits for `file PATH`.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

public final class Launcher {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Session.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = {PageHost.class, PackageStandIn.class})
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        private Phone phone;

        @Test
        public void run() throws Exception {
            KeyStoreStandIn.install();
            PackageStandIn.sign(RuntimeEnvironment.getApplication());
            try {
                new ReleaseServer(443, ReleaseServer.APK, ReleaseServer.APK);
            } catch (IOException busy) {
                System.out.println("(发布服务未启动：" + busy.getMessage() + ")");
            }
            android.content.ComponentName browser = new android.content.ComponentName("stubs.browser", "stubs.browser.Browser");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
            for (String scheme : new String[]{"http", "https"})
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter(scheme));
            phone = new Phone(Class.forName("cn.solbemex.shufang.ShelfActivity").asSubclass(Activity.class));
            print();
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
                try {
                    command(line.trim());
                } catch (Exception | AssertionError problem) {
                    System.out.println("(出错) " + problem.getMessage());
                }
                if (phone.top().isFinishing()) {
                    System.out.println("(应用已关闭)");
                    break;
                }
                print();
            }
            System.exit(0);
        }

        private static android.content.IntentFilter filter(String scheme) {
            android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(scheme);
            return filter;
        }

        private void command(String line) throws Exception {
            String verb = line.contains(" ") ? line.substring(0, line.indexOf(' ')) : line;
            String rest = line.substring(verb.length()).trim();
            Activity top = phone.top();
            switch (verb) {
                case "tap" -> {
                    int index = 0;
                    int mark = rest.lastIndexOf(" #");
                    if (mark > 0 && rest.substring(mark + 2).matches("[0-9]+")) {
                        index = Integer.parseInt(rest.substring(mark + 2)) - 1;
                        rest = rest.substring(0, mark);
                    }
                    Screen.tap(top, rest, index);
                }
                case "type" -> Screen.type(top, rest.substring(0, rest.indexOf('=')), rest.substring(rest.indexOf('=') + 1));
                case "menu" -> Screen.menu(top, rest);
                case "back" -> phone.back();
                case "page" -> {
                    PageHost page = Screen.page(top);
                    System.out.println(page == null ? "(这一屏没有网页)" : page.evaluate(rest));
                }
                case "file" -> {
                    File file = new File(rest);
                    Uri uri = Uri.parse("content://stubs.files/" + Uri.encode(file.getName()));
                    shadowOf(top.getContentResolver()).registerInputStreamSupplier(uri, () -> {
                        try {
                            return new FileInputStream(file);
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
                    phone.answer(Activity.RESULT_OK, new Intent().setData(uri));
                }
                case "shot" -> shot(top, new File(rest));
                default -> System.out.println("(不认识的命令) " + line);
            }
            answerOutside();
        }

        /** Plays the other apps the shelf and the reader call on. */
        private void answerOutside() throws Exception {
            for (Intent intent; (intent = phone.outside()) != null; ) {
                String action = String.valueOf(intent.getAction());
                // Unlike the real settings screen, which waits for the user to switch the
                // permission on, this grants it at once and answers with RESULT_CANCELED.
                if (action.equals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)) {
                    System.out.println("(系统设置) 已允许“长篇书房”安装应用");
                    shadowOf(phone.top().getPackageManager()).setCanRequestPackageInstalls(true);
                    phone.answer(Activity.RESULT_CANCELED, null);
                } else if (action.equals(Intent.ACTION_INSTALL_PACKAGE)) {
                    // Installs straight away without the confirmation the system installer asks
                    // the user for.
                    System.out.println("(" + PackageStandIn.install(phone.top(), intent) + ")");
                    phone.answer(Activity.RESULT_OK, null);
                } else if (action.equals(Intent.ACTION_VIEW)) {
                    // No page is loaded; the link is only printed.
                    System.out.println("(浏览器) 打开 " + intent.getData());
                    phone.answer(Activity.RESULT_CANCELED, null);
                } else {
                    // Any other outgoing intent is taken for the document picker and stays
                    // unanswered until a file command arrives.
                    System.out.println("(等待) 选择文件：用 file PATH 回答");
                    return;
                }
            }
        }

        private static void shot(Activity top, File file) throws Exception {
            View root = top.getWindow().getDecorView();
            PageHost page = Screen.page(top);
            if (page != null) {
                page.screenshot(file);
            } else {
                int width = Math.max(320, root.getWidth()), height = Math.max(640, root.getHeight());
                root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, width, height);
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            System.out.println("(截图) " + file.getAbsolutePath());
        }

        private void print() {
            System.out.println("──────── " + phone.top().getClass().getSimpleName() + " · " + phone.top().getTitle());
            System.out.println(Screen.text(phone.top()));
            System.out.flush();
        }
    }
}
