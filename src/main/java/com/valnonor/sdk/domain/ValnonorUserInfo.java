/*
 * Plain public fields with no checks; LoginActivity overwrites username, password and subUsername
 * on the shared instance at each sign-in.
 */
package com.valnonor.sdk.domain;

/**
 * The signed-in user, and also one saved account of the drop-down list.
 */
public class ValnonorUserInfo {
    public String username;
    public String password;
    public String subUsername;
    /** platform coin */
    public double ttb;
    /** vouchers */
    public double djq;
    /** welfare coin */
    public double flb;
}
