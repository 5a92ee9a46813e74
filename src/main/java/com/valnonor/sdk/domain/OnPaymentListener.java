/*
 * Success receives the paid amount and a message; failure receives a code, a message and the
 * amount.
 */
package com.valnonor.sdk.domain;

/**
 * The game's answer to a payment: set as ChargeActivity.paymentListener.
 */
public interface OnPaymentListener {
    void paymentSuccess(PaymentCallbackInfo info);

    void paymentError(PaymentErrorMsg error);
}
