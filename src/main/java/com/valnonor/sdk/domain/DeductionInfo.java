/*
 * One coupon row as parsed from the backend. select is the only field with a setter and records
 * whether this coupon is picked.
 */
package com.valnonor.sdk.domain;

/**
 * A coupon of the account for the order at hand. av "1" means usable for this order.
 */
public class DeductionInfo {
    private String av;
    private String cid;
    private String type;
    private String coupon_name;
    private double coupon_money;
    private String pay_money;
    /** seconds */
    private long end_time;
    private String av_time;
    private boolean is_djq;
    /**
     * Starts false and changes only through setSelect.
     */
    private boolean select;

    public String getAv() {
        return av;
    }

    public String getCid() {
        return cid;
    }

    public String getType() {
        return type;
    }

    public String getCoupon_name() {
        return coupon_name;
    }

    public double getCoupon_money() {
        return coupon_money;
    }

    public String getPay_money() {
        return pay_money;
    }

    public long getEnd_time() {
        return end_time;
    }

    public String getAv_time() {
        return av_time;
    }

    public boolean isIs_djq() {
        return is_djq;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
