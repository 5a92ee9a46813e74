/*
 * Fixed once built; its private fields have no getters, and nothing here reads them back.
 */
package com.valnonor.sdk.domain;

/**
 * A payment that the cloud-game host opens: the pay page's url and the pay type.
 */
public class YunPayRequest {
    private String url;
    private String doubi;

    public YunPayRequest(String url, String doubi) {
        this.url = url;
        this.doubi = doubi;
    }
}
