/*
 * Stand-in for the analytics SDK's game reports: it keeps and logs the events it is given.
 */
package com.bytedance.applog.game;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GameReportHelper {
    public static final List<String> events = new ArrayList<>();

    /**
     * Nothing is sent to the analytics service, unlike the real SDK.
     */
    private static void report(String event) {
        events.add(event);
        Log.i("GameReportHelper", event);
    }

    public static void onEventPurchase(String type, String name, String id, int count, String channel, String currency, boolean success, int amount) {
        report("purchase " + type + " " + name + " " + id + " " + count + " " + channel + " " + currency + " " + success + " " + amount);
    }

    public static void onEventRegister(String method, boolean success) {
        report("register " + method + " " + success);
    }
}
