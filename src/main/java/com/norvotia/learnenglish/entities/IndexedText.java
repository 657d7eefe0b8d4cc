/*
 * Pairs a text string with an integer index.
 */
package com.norvotia.learnenglish.entities;

public class IndexedText {
    public int index;
    public String text;

    public IndexedText(int index, String text) {
        this.index = index;
        this.text = text;
    }
}
