package com.telterio.maydayhealthcare.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One message of the user's thread. Serializable, since it is saved inside User.
 */
public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    private String message_id;

    private String excerpt;

    private String status;

    private String ago;

    private String text;

    private Date date;

    public void setMessage_id(String message_id) {
        this.message_id = message_id;
    }

    public void setExcerpt(String excerpt) {
        this.excerpt = excerpt;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAgo() {
        return ago;
    }

    public void setAgo(String ago) {
        this.ago = ago;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getDate() {
        return date;
    }

    /**
     * The service marks the user's own messages with the status "sent".
     */
    public boolean isMessageFromUser() {
        return "sent".equalsIgnoreCase(status);
    }
}
