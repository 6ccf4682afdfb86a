/*
 * Every field is fixed at build time except the session ID, which withSessionID fills in
 * afterwards and which toString appends only when it is set.
 */
package com.fr.log.message;

/**
 * The record of one mail sent or refused: sender, recipients, title, and the error if it failed.
 * The body is not kept.
 */
public class EmailMessage {

    private final String from;
    private final String to;
    private final String title;
    private final boolean success;
    private final String error;
    private String sessionID;

    private EmailMessage(String from, String to, String title, boolean success, String error) {
        this.from = from;
        this.to = to;
        this.title = title;
        this.success = success;
        this.error = error;
    }

    public static EmailMessage build(String from, String to, String title, String body, boolean success, String error) {
        return new EmailMessage(from, to, title, success, error);
    }

    /**
     * Changes this record in place and returns it, so the call can be chained right after build.
     */
    public EmailMessage withSessionID(String sessionID) {
        this.sessionID = sessionID;
        return this;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        // For example, a failed mail from a to b titled T with error E, tagged with session S,
        // reads: Email from a to b "T" failed: E (session S).
        return "Email from " + from + " to " + to + " \"" + title + "\" " + (success ? "sent" : "failed: " + error)
                + (sessionID == null ? "" : " (session " + sessionID + ")");
    }
}
