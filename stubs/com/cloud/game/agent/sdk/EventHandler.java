/*
 * Stand-in for the cloud-game host's SDK: a handler of the host's events.
 */
package com.cloud.game.agent.sdk;

public interface EventHandler {
    void onEvent(String data);
}
