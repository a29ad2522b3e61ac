/*
 * Stand-in for the phone's activity manager: starts the app's first activity, follows the intents
 * it starts into the app's other activities and back, delivering their results as Android does,
 * and keeps intents meant for other apps (document picker, installer, settings, browser) for
 * whoever plays that app to answer.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayDeque;
import java.util.Deque;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class Phone {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Integer> requests = new ArrayDeque<>();
    private ShadowActivity.IntentForResult outside;

    public Phone(Class<? extends Activity> first) {
        stack.push(Robolectric.buildActivity(first).setup());
        requests.push(-1);
    }

    /** The activity in front, after following what the app started or finished. */
    @SuppressWarnings("unchecked")
    public Activity top() {
        for (boolean moved = true; moved; ) {
            moved = false;
            Activity top = stack.peek().get();
            Screen.settle(top);
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null
                    && next.intent.getComponent().getPackageName().equals(top.getPackageName())) {
                stack.peek().pause().stop();
                try {
                    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName());
                    stack.push(Robolectric.buildActivity(type, next.intent).setup());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                requests.push(next.requestCode);
                moved = true;
            } else if (next != null) outside = next;
            else if (top.isFinishing() && stack.size() > 1) {
                ActivityController<? extends Activity> done = stack.pop();
                int request = requests.pop();
                int result = shadowOf(top).getResultCode();
                Intent data = shadowOf(top).getResultIntent();
                done.pause().stop().destroy();
                ActivityController<? extends Activity> back = stack.peek();
                back.restart();
                if (request >= 0) deliver(back.get(), request, result, data);
                back.resume();
                moved = true;
            }
        }
        return stack.peek().get();
    }

    /** The last intent the app sent to another app and nobody has answered yet, or null. */
    public Intent outside() {
        top();
        return outside == null ? null : outside.intent;
    }

    /** Answers that intent as the other app would, with a result and its data. */
    public void answer(int result, Intent data) {
        ShadowActivity.IntentForResult asked = outside;
        outside = null;
        if (asked.requestCode >= 0) deliver(stack.peek().get(), asked.requestCode, result, data);
        top();
    }

    /** The back key. */
    public void back() {
        top().onBackPressed();
        top();
    }

    private static void deliver(Activity activity, int request, int result, Intent data) {
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, request),
                ClassParameter.from(int.class, result), ClassParameter.from(Intent.class, data));
    }
}
