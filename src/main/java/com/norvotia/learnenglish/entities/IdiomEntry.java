package com.norvotia.learnenglish.entities;

/**
 * A row of a topic list: its id, its title and its colour as "#rrggbb".
 */
public class IdiomEntry {
    public String id;
    public String title;
    public String color;

    public IdiomEntry(String id, String title, String color) {
        this.id = id;
        this.title = title;
        this.color = color;
    }
}
