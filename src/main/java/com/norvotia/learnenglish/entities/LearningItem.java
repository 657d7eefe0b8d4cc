/*
 * Mutable record for one learning entry, set up by a constructor and then often filled further by
 * direct field writes, such as loaders putting a year in summary. The short constructor covers
 * text with meaning and example; the long one adds name, category, subtitle, date, source and
 * description. Both derive a drawable resource from the favorite flag.
 */
package com.norvotia.learnenglish.entities;

import com.norvotia.learnenglish.R;

public class LearningItem {
    public int number;
    public String text;
    public String meaning;
    public String example;
    public int count;
    public String extra;
    public int position;
    public String summary;
    public String date;
    public String category;
    public String name;
    public String source;
    public boolean flagged;
    public String subtitle;
    public String description;
    public boolean studied = false;
    public boolean hidden = false;
    public String note = "";
    public String favoriteFlag;
    /**
     * Fixed at construction; later changes to favoriteFlag do not update it.
     */
    private int favoriteIcon;

    /**
     * favorite must not be null. "1" in any case selects the favorite drawable; anything else,
     * including "", selects infavorite.
     */
    public LearningItem(int number, String text, String meaning, String example, String favorite) {
        this.number = number;
        this.text = text;
        this.meaning = meaning;
        this.example = example;
        this.favoriteFlag = favorite;
        this.favoriteIcon = favorite.equalsIgnoreCase("1") ? R.drawable.favorite : R.drawable.infavorite;
    }

    /**
     * Leaves meaning and example null, unlike the short constructor; favorite must again be
     * non-null, because equalsIgnoreCase is called on it.
     */
    public LearningItem(int number, String text, String name, String category, String subtitle,
                        String date, String source, String description, String favorite) {
        this.number = number;
        this.text = text;
        this.name = name;
        this.category = category;
        this.subtitle = subtitle;
        this.date = date;
        this.source = source;
        this.description = description;
        this.favoriteFlag = favorite;
        this.favoriteIcon = favorite.equalsIgnoreCase("1") ? R.drawable.favorite : R.drawable.infavorite;
    }
}
