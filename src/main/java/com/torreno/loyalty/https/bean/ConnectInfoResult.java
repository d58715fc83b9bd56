/*
 * Response wrapper: a state code, a note, and the ConnectInfo under record, read only through
 * getters.
 */
package com.torreno.loyalty.https.bean;

public class ConnectInfoResult {
    private int state;
    private String annotate;
    private ConnectInfo record;

    public int getState() {
        return state;
    }

    public String getAnnotate() {
        return annotate;
    }

    public ConnectInfo getRecord() {
        return record;
    }
}
