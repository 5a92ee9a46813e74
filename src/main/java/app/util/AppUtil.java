/*
 * Small Android helpers for the SDK's screens: the device id, the JSON body that starts a
 * registration, checking for and launching another installed app, and wiring the shared title bar.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.util.MResource;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtil {

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing id becomes an empty string, so the registration body always has a string under
        // "e".
        return id == null ? "" : id;
    }

    /** What a registration tells the backend of the game and the device, as JSON. */
    public static String getRegisterInfo(Activity activity) {
        JSONObject info = new JSONObject();
        try {
            // Reads ValnonorSDKAppService.deviceInfo, which must be set before a registration;
            // ApiClient.register then adds the name and password to this object.
            info.put("c", ValnonorSDKAppService.deviceInfo.device);
            info.put("d", ValnonorSDKAppService.gameId);
            info.put("e", getDeviceId(activity));
            info.put("f", ValnonorSDKAppService.agentId);
            info.put("x", ValnonorSDKAppService.appId);
            info.put("h", ValnonorSDKAppService.deviceInfo.deviceinfo);
            info.put("isSimulator", ValnonorSDKAppService.deviceInfo.isSimulator);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info.toString();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks only whether the package exists; a NameNotFoundException means it does
            // not.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // With no launchable activity for that package, nothing happens.
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /** Fills the title bar that a page includes: its title, and the back and close views. */
    public static void setupTitleBar(Context context, View root, String title, View.OnClickListener listener) {
        ((TextView) root.findViewById(MResource.getIdByName(context, "id", "tv_title"))).setText(title);
        // Back and close share one listener, which the pages tell apart by view id.
        root.findViewById(MResource.getIdByName(context, "id", "back")).setOnClickListener(listener);
        root.findViewById(MResource.getIdByName(context, "id", "close")).setOnClickListener(listener);
    }
}
