/*
 * Serializable lesson record with a number, text and optional fields, plus methods that build
 * asset paths from unit and number. Set unit before calling the path methods, since both
 * constructors leave it 0.
 */
package com.norvotia.learnenglish.entities;

import java.io.Serializable;

public class LessonEntry implements Serializable {
    public int number;
    public String lessonText;
    public String vocabulary;
    public String extra;
    public int lessonIndex;
    public int unit;
    public String romanization;
    public String translation;
    public int sortOrder;
    public String audioName;
    public boolean hasNotes = false;
    public boolean hasQuiz = false;
    public String extraNote = "";

    public LessonEntry(int no, String text) {
        number = no;
        lessonText = text;
    }

    public LessonEntry(int no, String text, String vocab, String extra) {
        number = no;
        lessonText = text;
        vocabulary = vocab;
        this.extra = extra;
    }

    /**
     * Unit 2, number 5 gives database/everydayconvo/2.5.txt; conversationNotesPath only adds
     * ".notes" before ".txt".
     */
    public String conversationPath() {
        return "database/everydayconvo/" + unit + "." + number + ".txt";
    }

    public String conversationNotesPath() {
        return "database/everydayconvo/" + unit + "." + number + ".notes.txt";
    }

    public String quizPath() {
        // Unit 2, number 5 gives database/c2/l5/2.5.quiz.txt; tscPath and vocabPath use the same
        // folder and change only the suffix.
        return "database/c" + unit + "/l" + number + "/" + unit + "." + number + ".quiz.txt";
    }

    public String tscPath() {
        return "database/c" + unit + "/l" + number + "/" + unit + "." + number + ".tsc.txt";
    }

    public String vocabPath() {
        return "database/c" + unit + "/l" + number + "/" + unit + "." + number + ".vocab.txt";
    }
}
