/*
 * Holds one topic row's values as public strings.
 */
package com.norvotia.learnenglish.entities;

/**
 * A row of a topic list, read as title|id|colour: its title, its id and its colour as "#rrggbb".
 */
public class TopicEntry {
    public String id;
    public String title;
    public String color;

    /**
     * Arguments come in title, id, colour order, which differs from the field order.
     */
    public TopicEntry(String title, String id, String color) {
        this.id = id;
        this.title = title;
        this.color = color;
    }
}
