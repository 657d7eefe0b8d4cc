/*
 * Pairs a sentence's number with its text, both public fields set by the constructor.
 */
package com.norvotia.learnenglish.entities;

/**
 * A numbered sentence. The last two constructor arguments are not kept.
 */
public class Sentence {
    public int id;
    public String text;

    public Sentence(int id, String text, String translation, String audio) {
        this.id = id;
        this.text = text;
    }
}
