/*
 * Response wrapper for the config: a condition code, an explanatory note, and the Config itself
 * under detail.
 */
package com.torreno.loyalty.https.bean;

public class ConfigResult {
    private int condition;
    private String explanatoryNote;
    private Config detail;

    public int getCondition() {
        return condition;
    }

    public String getExplanatoryNote() {
        return explanatoryNote;
    }

    public Config getDetail() {
        return detail;
    }
}
