/*
 * Static helpers for the app's local JSON data and labels. JSON failures come out as unchecked
 * IllegalArgumentException, so callers need no checked-exception handling.
 */
package cn.solbemex.shufang;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class Data {
    static JSONObject json(Object... values) {
        JSONObject result = new JSONObject();
        try {
            // Arguments alternate key then value; an odd count throws
            // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
            for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
            return result;
        } catch (JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    static JSONObject parse(String value) {
        try {
            return new JSONObject(value);
        } catch (JSONException ex) {
            throw new IllegalArgumentException("本地数据格式错误", ex);
        }
    }

    static void put(JSONObject target, String name, Object value) {
        try {
            target.put(name, value);
        } catch (JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * A random UUID with hyphens removed, leaving 32 hex characters.
     */
    static String id() {return UUID.randomUUID().toString().replace("-", "");}

    /**
     * Turns status codes into Chinese display labels; some pairs of codes share a label, unknown
     * codes come back unchanged, and a null status throws NullPointerException.
     */
    static String label(String status) {
        return switch (status) {
            case "draft" -> "起草";
            case "local" -> "本机创作";
            case "running" -> "创作中";
            case "review" -> "审稿";
            case "revise", "revision" -> "修订";
            case "completed", "done" -> "已完结";
            case "paused" -> "已暂停";
            case "closure" -> "收束";
            case "memory" -> "更新记忆";
            case "cards" -> "章卡";
            case "units" -> "剧情单元";
            case "volumes" -> "分卷";
            case "outline" -> "全书规划";
            default -> status;
        };
    }
}
