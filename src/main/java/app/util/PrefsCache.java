/*
 * Stores string key–value pairs in a SharedPreferences file named "data", passing every key and
 * every stored value through StringCodec.encode and decoding values on read. getInstance returns
 * one shared instance but reopens the file on every call through redirectPreferencesDir, which
 * briefly points the base context's preferences directory at the external cache so the file is
 * placed there. The static preferences and editor used by the instance methods are whatever the
 * last call opened.
 */
package app.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.valnonor.sdk.util.Logger;

import java.io.File;
import java.lang.reflect.Field;

/**
 * SharedPreferences缓存
 */
public class PrefsCache {

    /**
     * Static and replaced on every getInstance call, so all instance methods work on the most
     * recently opened file.
     */
    private static SharedPreferences sharedPreferences;
    private static SharedPreferences.Editor editor;
    private static PrefsCache sInstance;

    private PrefsCache() {
    }

    /**
     * 实例化
     *
     * @param context 上下文
     * @return PrefsCache
     */
    public static PrefsCache getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PrefsCache();
        }
        // Runs on every call, not only the first, so each call reopens the file.
        redirectPreferencesDir(context.getApplicationContext());
        return sInstance;
    }

    /**
     * Retrieve the package name for this app.
     *
     * @param context The android context to be used
     * @return the current app's package name
     */
    public static String getAppPackage(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Should not be null");
        } else {
            return context.getPackageName();
        }
    }

    /**
     * 临时把SharedPreferences目录指向sd卡缓存目录，打开"data"后恢复原目录；
     * sd卡不可用或目录改不了时，用应用自己目录下的"data"
     *
     * @param ctx The android context to be used
     */
    private static void redirectPreferencesDir(Context ctx) {
        Logger.msg("初始化sd卡目录");
        // Opened first in the default location, so if the external cache is missing or the
        // reflection fails the instance still works on the app's own file.
        sharedPreferences = ctx.getSharedPreferences("data", Context.MODE_MULTI_PROCESS);
        editor = sharedPreferences.edit();
        try {
            // Reaches through ContextWrapper's base context to its preferences directory field; if
            // either field is not found the exception is printed and the default file stays in
            // use.
            Field field = ContextWrapper.class.getDeclaredField("mBase");
            field.setAccessible(true);
            Object baseContext = field.get(ctx);

            field = baseContext.getClass().getDeclaredField("mPreferencesDir");
            field.setAccessible(true);
            Object originalDirectory = field.get(baseContext);
            File cacheDirectory = ctx.getExternalCacheDir();
            // Without an external cache directory the default file opened above is kept.
            if (cacheDirectory == null) {
                return;
            }
            // Directory is <external cache>/<package name>/data; the preferences file named "data"
            // is created inside it.
            File prefsDirectory = new File(cacheDirectory.getPath() + File.separator + getAppPackage(ctx) + File.separator + "data");
            if (!prefsDirectory.exists()) {
                prefsDirectory.mkdirs();
            }

            field.set(baseContext, prefsDirectory);
            sharedPreferences = ctx.getSharedPreferences("data", Context.MODE_MULTI_PROCESS);
            editor = sharedPreferences.edit();
            // Restores the original directory so preference files the app opens later go to the
            // usual place.
            field.set(baseContext, originalDirectory);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取对应的值
     *
     * @return String
     */
    public String getValue(String key) {
        // A missing key yields "" without decoding.
        String result = sharedPreferences.getString(StringCodec.encode(key), "");
        if (result.equals("")) {
            return "";
        } else {
            return StringCodec.decode(result);
        }
    }

    /**
     * 设置对应的值
     */
    public void putValue(String key, String value) {
        // Removes, then puts, committing each step synchronously.
        editor.remove(StringCodec.encode(key)).commit();
        editor.putString(StringCodec.encode(key), StringCodec.encode(value)).commit();
    }


    /**
     * 移除相应的值
     */
    public void removeValue(String key) {
        editor.remove(StringCodec.encode(key)).commit();
    }
}
