/*
 * Holds an idiom row. Its ids and favorite flag are public fields, while title, definition and
 * example are set only by the constructor and read through getters.
 */
package com.norvotia.learnenglish.entities;

/**
 * An idiom or phrasal verb with its definition and example. favorite holds "1" or "0";
 * remembered marks the row whose position is kept.
 */
public class Idiom {
    public int id;
    public int categoryId;
    /**
     * Kept as a string flag, not a boolean; the constructor stores whatever string it receives.
     */
    public String favorite;
    /**
     * Starts false for every new instance and is set from outside.
     */
    public boolean remembered = false;
    private String title;
    private String definition;
    private String example;

    public Idiom(int id, int categoryId, String title, String definition, String example, String favorite) {
        this.id = id;
        this.categoryId = categoryId;
        this.title = title;
        this.definition = definition;
        this.example = example;
        this.favorite = favorite;
    }

    public String getTitle() {
        return title;
    }

    public String getDefinition() {
        return definition;
    }

    public String getExample() {
        return example;
    }
}
