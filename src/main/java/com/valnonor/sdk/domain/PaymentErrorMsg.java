package com.valnonor.sdk.domain;

/**
 * The failure payload for OnPaymentListener.paymentError, set in one constructor, though its
 * fields stay public and writable.
 */
public class PaymentErrorMsg {
    public int code;
    public String msg;
    public double money;

    public PaymentErrorMsg(int code, String msg, double money) {
        this.code = code;
        this.msg = msg;
        this.money = money;
    }
}
