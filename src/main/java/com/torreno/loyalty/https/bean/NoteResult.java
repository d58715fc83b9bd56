/*
 * Status-only response with a status code and an explanatoryNote text, nothing else.
 */
package com.torreno.loyalty.https.bean;

public class NoteResult {
    private int status;
    private String explanatoryNote;

    public int getStatus() {
        return status;
    }

    public String getExplanatoryNote() {
        return explanatoryNote;
    }
}
