/*
 * A single callback; WindowHelper.closeAll calls it with true after removing the window.
 */
package com.valnonor.sdk.domain;

/**
 * Told when a user-centre page closes or finishes its work.
 */
public interface HamePageMessage {
    void sendMessage(boolean success);
}
