/*
 * Carries one device state change posted on EventBus: the device short code (0 for Wi‑Fi
 * configuration steps), a States value with a numeric code, and an optional text.
 */
package com.dalrano.matx;

/**
 * States of communicating between android device and MatX
 */

public class MatXStateMessage{

    public enum States {
        // wifi configuration's state
        ERROR(10010), AP_CONNECTED(10001), WIFI_CONFIGED(10002), QUIT_CONFIG(10003), TIMEOUT(10004),
        // MatX states
        FOUND(11000), CONNECTED(11001),STARTED(11002), STOPPED(11003), UPDATED(11004), DISCONNECTED(11006),
        INFO(11007);

        private int code;

        States(int code){
            this.code = code;
        }

        public int getCode(){
            return this.code;
        }
    }

    private int deviceCode;
    private States state;

    private String message;

    public MatXStateMessage(int deviceCode, States state, String message){
        this.deviceCode = deviceCode;
        this.state = state;
        this.message = message;
    }

    /**
     * The message stays null with this constructor.
     */
    public MatXStateMessage(int deviceCode, States state){
        this.deviceCode = deviceCode;
        this.state = state;
    }

    public int getDeviceCode(){
        return this.deviceCode;
    }

    public States getState(){
        return this.state;
    }

    public String getMessage(){
        return this.message;
    }
}
