/*
 * Mutable bean whose three strings are set through setters after construction. No checks are made,
 * so status can hold any string or null, and each getter returns exactly what was last set.
 */
package com.calviria.sociomall.domain;

/**
 * Server reply to a purchase request: a status ("Success", "Redirect", or an error), and the
 * optional redirect URL and session id, which stay null when not sent.
 */
public class PurchaseAction {

    private String status, redirectURL, jSessionID;

    public PurchaseAction() {}

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRedirectURL() {
        return redirectURL;
    }

    public void setRedirectURL(String redirectURL) {
        this.redirectURL = redirectURL;
    }

    public String getjSessionID() {
        return jSessionID;
    }

    public void setjSessionID(String jSessionID) {
        this.jSessionID = jSessionID;
    }
}
