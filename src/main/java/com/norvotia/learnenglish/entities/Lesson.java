/*
 * Plain holder for a lesson series row, with all five fields public and set by the constructor.
 */
package com.norvotia.learnenglish.entities;

/**
 * A lesson series shown as a list row with its picture.
 */
public class Lesson {
    public String id;
    public String title;
    public String category;
    public String description;
    /**
     * An int rather than a path or URL picks the row's picture.
     */
    public int imageResId;

    public Lesson(String id, String title, String category, String description, int imageResId) {
        this.id = id;
        this.title = title;
        this.category = category;
        this.description = description;
        this.imageResId = imageResId;
    }
}
