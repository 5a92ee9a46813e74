/*
 * Serializable so it can travel as an intent extra. discount starts at 1, which DialogUtil treats
 * as no discount, because it prints a discount line only below 1.
 */
package com.valnonor.sdk.domain;

import java.io.Serializable;

/**
 * The order that a game hands to ChargeActivity as the extra "order_info".
 */
public class OrderInfo implements Serializable {
    public double originalPrice;
    public double realPrice;
    public double discount = 1;
    public double byDiscount;
    public double deductionFlb;
    public double djqPrice;
    public String payType;
    public String orderId;
    public String productName;
    public String productDesc;
    public String roleId;
    public String serverId;
    public String cpOderId;
    public String attach;
}
