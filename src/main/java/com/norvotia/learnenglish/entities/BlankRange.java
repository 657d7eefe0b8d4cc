/*
 * Holds one quiz blank's answer and its offsets in the text, plus an answered flag that starts
 * false.
 */
package com.norvotia.learnenglish.entities;

/**
 * A blank of a quiz text: the expected answer and the blank's start and end in the text.
 */
public class BlankRange {
    public String answer;
    public int start;
    public int end;
    public boolean answered = false;

    public BlankRange(String answer, int start, int end) {
        this.answer = answer;
        this.start = start;
        this.end = end;
    }
}
