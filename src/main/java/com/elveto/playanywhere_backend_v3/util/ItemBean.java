package com.elveto.playanywhere_backend_v3.util;

/**
 * One row of a menu list: id, icon, title and an optional text colour (-1 = none).
 */
public class ItemBean {

    private long id;
    private int image;
    private String title;
    private int color = -1;

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
