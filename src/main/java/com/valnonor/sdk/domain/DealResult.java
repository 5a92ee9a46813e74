/*
 * A read-only coupon-list reply. Each DataBean is one coupon, and its money and end time are kept
 * as strings that callers must parse.
 */
package com.valnonor.sdk.domain;

import java.util.List;

/**
 * The coupon-list reply: a is the code ("1" is success), c the coupons.
 */
public class DealResult {
    private String a;
    private String b;
    /**
     * Null when the reply carried no list, since nothing here gives it a default.
     */
    private List<DataBean> c;

    public String getA() {
        return a;
    }

    public String getB() {
        return b;
    }

    public List<DataBean> getC() {
        return c;
    }

    public static class DataBean {
        private String id;
        private String name;
        private String type;
        /**
         * A string here, though DeductionInfo holds coupon money as a double.
         */
        private String coupon_money;
        /** seconds */
        private String end_time;
        /**
         * A string flag here, while is_vip is a boolean and DeductionInfo's is_djq is a boolean
         * too.
         */
        private String is_djq;
        private boolean is_vip;
        /** member tier, 0 for none */
        private int is_tx;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getCoupon_money() {
            return coupon_money;
        }

        public String getEnd_time() {
            return end_time;
        }

        public String getIs_djq() {
            return is_djq;
        }

        public boolean getIs_vip() {
            return is_vip;
        }

        public int getIs_tx() {
            return is_tx;
        }
    }
}
