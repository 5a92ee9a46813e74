/*
 * Stand-in for the cloud-game host's SDK. It keeps the handlers registered by name and logs each
 * message sent to it; a message whose event is "aiqu_game_pay_request" is answered on the
 * "pay_result_event" handler, as the host does once its payment page closes.
 */
package com.cloud.game.agent.sdk;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameSDK {
    private static final Map<String, EventHandler> handlers = new HashMap<>();
    public static final List<String> messages = new ArrayList<>();

    public static void registerEventHandler(String name, EventHandler handler) {
        handlers.put(name, handler);
    }

    public static void sendMessage(String message) {
        Log.i("GameSDK", message);
        messages.add(message);
        try {
            JSONObject event = new JSONObject(message);
            EventHandler handler = handlers.get("pay_result_event");
            if ("aiqu_game_pay_request".equals(event.optString("event")) && handler != null) {
                handler.onEvent(event.optJSONObject("data").toString());
            }
        } catch (JSONException e) {
            Log.w("GameSDK", "not an event: " + message);
        }
    }
}
