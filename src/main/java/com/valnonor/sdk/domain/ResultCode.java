/*
 * A shared reply for sign-in and verification calls; LoginActivity reads username and isRz and
 * parses data as JSON.
 */
package com.valnonor.sdk.domain;

/**
 * A backend reply: code 1 is success; data holds the reply's payload as text.
 */
public class ResultCode {
    public int code;
    public String msg;
    public String data;
    public String username;
    public String password;
    public boolean isRz;
}
