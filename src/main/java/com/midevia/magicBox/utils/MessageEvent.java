package com.midevia.magicBox.utils;

/**
 * EventBus event carrying one message, e.g. "refresh" or "freshgood".
 */
public class MessageEvent {

    private String message;

    public MessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
