/*
 * One method, run when the player chooses to switch account.
 */
package com.valnonor.sdk.domain;

/**
 * The game's callback for "switch account" in the user centre.
 */
public interface OnLogoutListener {
    void onLogout();
}
