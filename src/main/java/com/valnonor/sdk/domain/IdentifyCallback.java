/*
 * IdentifyDialog calls doCancel from its cancel button and calls onBindSuccess after each submit.
 */
package com.valnonor.sdk.domain;

public interface IdentifyCallback {
    void doCancel();

    void onBindSuccess(boolean success);
}
