/*
 * An immutable pair fixed in the constructor with no setters, so a new header object is built for
 * each change.
 */
package com.valnonor.sdk.domain;

/**
 * The header of the deduction list: how many coupons can be used and the chosen one's amount.
 */
public class DeductionCategroyBean {
    private int canUserCount;
    private double money;

    public DeductionCategroyBean(int canUserCount, double money) {
        this.canUserCount = canUserCount;
        this.money = money;
    }

    public int getCanUserCount() {
        return canUserCount;
    }

    public double getMoney() {
        return money;
    }
}
