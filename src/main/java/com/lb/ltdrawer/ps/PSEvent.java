package com.lb.ltdrawer.ps;

/**
 * A reply of Photoshop's remote connection: the event name and its data.
 */
public class PSEvent {

    private String event;
    private String data;

    public PSEvent(String event, String data) {
        this.event = event;
        this.data = data;
    }

    public String getEvent() {
        return event;
    }

    public String getData() {
        return data;
    }
}
