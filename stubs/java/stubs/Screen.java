/*
 * Stand-in for a person at the phone: reads what the screen shows (the activity's views, open
 * dialogs, the last toast) and taps, types and opens menu items, letting the app's worker threads
 * and main looper settle in between. Used by the launcher and the tests.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public final class Screen {
    private Screen() {}

    /** Runs the main looper until the app's background work has stopped changing the screen. */
    public static void settle(Activity activity) {
        String last = null;
        int stable = 0;
        for (int round = 0; round < 400 && stable < 4; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String now = "" + shadowOf(Looper.getMainLooper()).isIdle() + busy() + collect(activity).toString();
            stable = now.startsWith("truefalse") && now.equals(last) ? stable + 1 : 0;
            last = now;
        }
    }

    /** Whether a worker thread of the app is still running (not parked waiting for work). */
    private static boolean busy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            Thread.State state = thread.getState();
            if (thread.getName().startsWith("pool-") && (state == Thread.State.RUNNABLE
                    || state == Thread.State.BLOCKED)) return true;
        }
        return false;
    }

    private static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        }
        if (roots.isEmpty()) roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    private static void walk(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) walk(group.getChildAt(i), out);
        }
    }

    private static List<View> views(Activity activity) {
        List<View> out = new ArrayList<>();
        for (View root : roots(activity)) walk(root, out);
        return out;
    }

    /** The page host of a WebView that runs a page, or null. */
    public static PageHost page(View view) {
        return view instanceof WebView && Shadow.extract(view) instanceof PageHost host ? host : null;
    }

    /** The page host of the activity's web page, or null. */
    public static PageHost page(Activity activity) {
        for (View view : views(activity)) if (page(view) != null) return page(view);
        return null;
    }

    private static List<String> collect(Activity activity) {
        List<String> out = new ArrayList<>();
        for (View view : views(activity)) {
            PageHost page = page(view);
            if (page != null) {
                try {
                    out.add(page.text());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            if (!(view instanceof TextView text)) continue;
            String value = text.getText().toString();
            if (view instanceof EditText) value = "[" + text.getHint() + ": " + value + "]";
            else if (view instanceof Checkable check) value = (check.isChecked() ? "[x] " : "[ ] ") + value;
            if (!value.isEmpty()) out.add(value);
        }
        return out;
    }

    /** The screen's visible texts, one a line, with the last toast after them. */
    public static String text(Activity activity) {
        settle(activity);
        String toast = ShadowToast.getTextOfLatestToast();
        return String.join("\n", collect(activity)) + (toast == null ? "" : "\n(提示) " + toast);
    }

    /** Taps the index-th tappable view showing the text (0 is the first), a list row included. */
    public static void tap(Activity activity, String text, int index) {
        settle(activity);
        int seen = 0;
        for (View view : views(activity)) {
            if (!(view instanceof TextView label) || !label.getText().toString().equals(text)
                    || !view.isEnabled()) continue;
            boolean row = view.getParent() instanceof AdapterView;
            if (!view.isClickable() && !row || seen++ != index) continue;
            if (row) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
            } else view.performClick();
            settle(activity);
            return;
        }
        PageHost page = page(activity);
        if (page == null || !page.tap(text, index - seen)) throw new IllegalArgumentException("屏幕上没有：" + text);
        settle(activity);
    }

    /** Types into the field whose hint is given. */
    public static void type(Activity activity, String hint, String value) {
        settle(activity);
        for (View view : views(activity)) {
            if (view instanceof EditText field && hint.contentEquals(field.getHint())) {
                field.setText(value);
                return;
            }
        }
        PageHost page = page(activity);
        if (page != null && page.type(hint, value)) return;
        throw new IllegalArgumentException("没有输入框：" + hint);
    }

    /** Opens the options menu and picks the item with the title. */
    public static void menu(Activity activity, String title) {
        settle(activity);
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                activity.onOptionsItemSelected(menu.getItem(i));
                settle(activity);
                return;
            }
        }
        throw new IllegalArgumentException("菜单里没有：" + title);
    }
}
