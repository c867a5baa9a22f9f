/*
 * Holds one gallery photo comment as public fields, all filled by the constructor in declaration
 * order.
 */
package com.prinerio.model;

/**
 * One comment on a gallery photo.
 */
public class Comment {

    public int id;
    public String userName;
    public boolean hasIcon;
    public String gender;
    public String date;
    public String text;

    public Comment(int id, String userName, boolean hasIcon, String gender, String date, String text) {
        this.id = id;
        this.userName = userName;
        this.hasIcon = hasIcon;
        this.gender = gender;
        this.date = date;
        this.text = text;
    }
}
