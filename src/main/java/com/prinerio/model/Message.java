package com.prinerio.model;

/**
 * One inbox, sent-box or chat message; photos holds the attached image keys joined by "-".
 */
public class Message {

    public String userName;
    public boolean hasIcon;
    public String gender;
    public String content;
    public String photos;
    public String date;
    public int id;
    public boolean isRead;

    public Message(String userName, boolean hasIcon, String gender, String content, String photos, String date, int id, boolean isRead) {
        this.userName = userName;
        this.hasIcon = hasIcon;
        this.gender = gender;
        this.content = content;
        this.photos = photos;
        this.date = date;
        this.id = id;
        this.isRead = isRead;
    }
}
