/*
 * A plain pair of a channel's numeric id and its display name.
 */
package com.valnonor.sdk.domain;

/**
 * A pay channel: 1 platform coin, 4 vouchers, 5 WeChat, 6 Alipay app, 7 Alipay H5, 8 QR code.
 */
public class ChannelMessage {
    public int channelId;
    public String channelName;
}
