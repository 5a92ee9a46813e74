/*
 * Pairs an event name with a payload of any type; nothing here reads either field back.
 */
package com.valnonor.sdk.domain;

/**
 * A message to the cloud-game host, sent as JSON.
 */
public class Event<T> {
    private String event;
    private T data;

    public Event(String event, T data) {
        this.event = event;
        this.data = data;
    }
}
