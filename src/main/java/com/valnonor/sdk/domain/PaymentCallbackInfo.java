package com.valnonor.sdk.domain;

/**
 * A plain success payload for OnPaymentListener.paymentSuccess: the amount, a message and
 * subUserName.
 */
public class PaymentCallbackInfo {
    public double money;
    public String msg;
    public String subUserName;
}
