/*
 * A read-only reply holder; nothing in this class sets a or b, so they arrive by parsing.
 */
package com.valnonor.sdk.domain;

/**
 * A backend reply with its code in a ("1" is success) and its message in b.
 */
public class ABCResult {
    private String a;
    private String b;

    public String getA() {
        return a;
    }

    public String getB() {
        return b;
    }
}
