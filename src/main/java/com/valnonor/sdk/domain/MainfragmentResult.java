/*
 * A reply holder nested as c.uinfo and c.ginfo: read the balances and phone state from uinfo and
 * the game's switches from ginfo. The no-argument constructor suits parsing, and the two-argument
 * one builds a reply that has only a code and a message.
 */
package com.valnonor.sdk.domain;

/**
 * The user-assets reply: a is the code ("1" is success), c the user's and the game's data.
 */
public class MainfragmentResult {
    private String a;
    private String b;
    private CBean c;

    public MainfragmentResult() {
    }

    /**
     * Leaves c null, so callers must check getC() before reaching uinfo or ginfo.
     */
    public MainfragmentResult(String a, String b) {
        this.a = a;
        this.b = b;
    }

    public String getA() {
        return a;
    }

    public String getB() {
        return b;
    }

    public CBean getC() {
        return c;
    }

    public static class CBean {
        private UinfoBean uinfo;
        private GinfoBean ginfo;

        public UinfoBean getUinfo() {
            return uinfo;
        }

        public GinfoBean getGinfo() {
            return ginfo;
        }

        public static class UinfoBean {
            /**
             * The balances are doubles, so sums can show binary rounding; for example, 0.1 + 0.2
             * gives 0.30000000000000004.
             */
            private double ptb;
            private double djq;
            private double flb;
            private String phone;
            /** "1" once a phone is bound */
            private String mobile;

            public double getPtb() {
                return ptb;
            }

            public double getDjq() {
                return djq;
            }

            public double getFlb() {
                return flb;
            }

            public String getPhone() {
                return phone;
            }

            /**
             * phone and mobile are the only settable fields, so a new binding can be recorded on
             * the held reply without fetching it again.
             */
            public void setPhone(String phone) {
                this.phone = phone;
            }

            public String getMobile() {
                return mobile;
            }

            public void setMobile(String mobile) {
                this.mobile = mobile;
            }
        }

        public static class GinfoBean {
            /** whether purchases are reported to analytics */
            private boolean dyEscalation;

            public boolean isDyEscalation() {
                return dyEscalation;
            }
        }
    }
}
