/*
 * Static fields shared across the SDK; nothing here checks that the ids were set. userInfo and
 * gameInfo are single instances, and sign-in overwrites their fields in place.
 */
package com.valnonor.sdk;

import android.os.Build;

import com.valnonor.sdk.domain.ValnonorUserInfo;

/**
 * The SDK's shared state: the game sets the ids before opening any screen, sign-in fills the user.
 */
public class ValnonorSDKAppService {
    public static ValnonorUserInfo userInfo = new ValnonorUserInfo();
    public static String gameId;
    public static String appId;
    public static String agentId;
    public static boolean isCloudGame;
    /** When set, sign-in and registration keep no account on this device. */
    public static boolean disableAccountSave;
    public static DeviceInfo deviceInfo = new DeviceInfo();
    public static GameInfo gameInfo = new GameInfo();

    /**
     * Read from Build once, when this class loads, and never refreshed.
     */
    public static class DeviceInfo {
        public String device = Build.MODEL;
        public String deviceinfo = Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
        /**
         * Example: a fingerprint that begins "generic" or a model that contains "Emulator" counts
         * as a simulator, and anything else does not. Only these two checks are made.
         */
        public boolean isSimulator = Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Emulator");
    }

    /** Filled at sign-in: whether the game has coupons or gifts to claim. */
    public static class GameInfo {
        public boolean haveCoupon;
        public boolean haveGift;
    }
}
