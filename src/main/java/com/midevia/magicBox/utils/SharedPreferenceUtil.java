package com.midevia.magicBox.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Set;

/**
 * Key-value storage in SharedPreferences. Without a file name the default file "share_data" is
 * used; callers pass "app_only" for the values kept apart from it. A value is stored by its
 * runtime type and read back in the type of the default passed to getData.
 */
public class SharedPreferenceUtil {

    /* 默认的存储文件 */
    public static final String FILE_NAME = "share_data";

    public static void saveData(Context context, String key, Object value) {
        saveData(context, key, value, FILE_NAME);
    }

    public static void saveData(Context context, String key, Object value, String file) {
        SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        if (value == null || value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // 其他对象（例如 File）按 toString() 存为字符串
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    public static Object getData(Context context, String key, Object defValue) {
        return getData(context, key, defValue, FILE_NAME);
    }

    public static Object getData(Context context, String key, Object defValue, String file) {
        SharedPreferences sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        if (defValue instanceof Integer) {
            return sp.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Float) {
            return sp.getFloat(key, (Float) defValue);
        } else if (defValue instanceof Long) {
            return sp.getLong(key, (Long) defValue);
        }
        return sp.getString(key, defValue == null ? null : defValue.toString());
    }

    /**
     * Adds one value to the string collection stored under key (e.g. the "updateUrl" pages that
     * must refresh). A value already there is kept once.
     */
    public static void setSharedPreference(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // getStringSet 返回的集合不可修改，先复制
        Set<String> values = new HashSet<>(sp.getStringSet(key, new HashSet<String>()));
        values.add(value);
        sp.edit().putStringSet(key, values).apply();
    }

    /** Removes that one value from the collection under key. */
    public static void removeSharedPreference(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        Set<String> values = new HashSet<>(sp.getStringSet(key, new HashSet<String>()));
        values.remove(value);
        sp.edit().putStringSet(key, values).apply();
    }

    /** The values of the collection under key; an empty array when there are none. */
    public static String[] getSharedPreference(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        Set<String> values = sp.getStringSet(key, new HashSet<String>());
        return values.toArray(new String[0]);
    }

    /** Every entry of the default file as one JSON object string. */
    public static String getAllString(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return new Gson().toJson(sp.getAll());
    }
}
