/*
 * Span that draws a word bold in its colour, blue by default, and carries a BlankRange, a link
 * string and a position for code that looks the span up later; clicking it does nothing.
 */
package com.norvotia.learnenglish.entities;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ClickableWordSpan extends ClickableSpan {
    public String link;
    public int color;
    public String label;
    public BlankRange definition;
    public int position;

    public ClickableWordSpan(BlankRange def, String link, int position) {
        definition = def;
        label = "";
        this.link = link;
        this.color = Color.BLUE;
        this.position = position;
    }

    @Override
    public void onClick(View widget) {
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Calling super first applies the link colour and underline, then the colour field and the
        // bold typeface override the colour.
        super.updateDrawState(ds);
        ds.setColor(color);
        ds.setTypeface(Typeface.create(ds.getTypeface(), Typeface.BOLD));
    }
}
