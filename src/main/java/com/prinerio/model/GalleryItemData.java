/*
 * Mutable record of one gallery photo: its id, storage path, caption, owner's username and like
 * and comment counts. Views hold it by reference and update the counts in place.
 */
package com.prinerio.model;

public class GalleryItemData {

    public int photoId;
    public String photoPath;
    public String description;
    public String username;
    public int likes;
    public int comments;

    public GalleryItemData(int photoId, String photoPath, String description, String username, int likes, int comments) {
        this.photoId = photoId;
        this.photoPath = photoPath;
        this.description = description;
        this.username = username;
        this.likes = likes;
        this.comments = comments;
    }
}
