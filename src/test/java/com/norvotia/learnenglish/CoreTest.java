/*
 * Exercises the asset loaders, text splitters, zip extraction and LessonDatabaseHelper under
 * Robolectric, using the databases and text files bundled under assets/database. Each database
 * test calls copyAsset to copy a bundled database into the app's files directory and opens that
 * copy with LessonDatabaseHelper by path, so writes only ever touch the copy. The zip test builds
 * its archives on the fly with zip. Each entry holds its own name as content, so an extracted file
 * can be checked by reading it back.
 */
package com.norvotia.learnenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norvotia.learnenglish.database.AppUtils;
import com.norvotia.learnenglish.database.LessonDatabaseHelper;
import com.norvotia.learnenglish.entities.Idiom;
import com.norvotia.learnenglish.entities.LearningItem;
import com.norvotia.learnenglish.entities.LessonEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** AppUtils' loaders and helpers, LessonDatabaseHelper on the shipped databases. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loadersReadTheShippedAssetsAndFailOnAMalformedRow() {
        // The flag false gives 3 verbs and true gives 4, so for these assets it adds one row; the
        // example is compared in the lower case the loader returns.
        ArrayList<Idiom> verbs = AppUtils.loadPhrasalVerbs(app, false);
        assertEquals(3, verbs.size());
        assertEquals("look up", verbs.get(0).getTitle());
        assertEquals("i look up new words in my dictionary.", verbs.get(0).getExample());
        assertEquals(4, AppUtils.loadPhrasalVerbs(app, true).size());

        // In famous-people rows the description field carries the audio URL and summary a relative
        // text path, not what the field names suggest.
        LearningItem curie = AppUtils.loadFamousPeople(app).get(0);
        assertEquals("Marie Curie", curie.text);
        assertEquals("http://audio.example/famous/1.mp3", curie.description);
        assertEquals("famous/1.txt", curie.summary);

        // Each loader reads its own row format: loadLessons puts the second row's title in
        // lessonText, loadLessonsFromColumns reads a lesson number of 4 from a column, and
        // loadLessonTexts reads a topic name.
        assertEquals("Where Is the Bank?", AppUtils.loadLessons(app, "database/c.1.txt").get(1).lessonText);
        assertEquals(4, AppUtils.loadLessonsFromColumns(app, "database/focusen/travel.txt").get(1).number);
        assertEquals("Travel", AppUtils.loadLessonTexts(app, "database/focusen/topics.txt").get(1).lessonText);

        // The filter 'health' matches rows whose category reads 'Health', so case does not have to
        // match, and '*' keeps all 22 rows.
        ArrayList<LearningItem> health = AppUtils.loadItemsFiltered(app, "database/short_convo_list.txt", "health");
        assertEquals(2, health.size());
        assertEquals("Health", health.get(0).meaning);
        assertEquals(22, AppUtils.loadItemsFiltered(app, "database/short_convo_list.txt", "*").size());

        // The partial filter 'nat' yields 3 stories, each pointing at its text file by asset path,
        // and an empty filter keeps all 17.
        ArrayList<LearningItem> nature = AppUtils.loadItemsWithFilter(app, "database/stories_easy_list.txt", "nat");
        assertEquals(3, nature.size());
        assertEquals("database/stories/501.txt", nature.get(0).summary);
        assertEquals(17, AppUtils.loadItemsWithFilter(app, "database/stories_easy_list.txt", "").size());

        // Topic colours come back as the hex string written in the row.
        assertEquals("#1565C0", AppUtils.loadTopics(app, "database/speaking.txt").get(1).color);

        // rows of another format, and a file that is not there, give null
        assertNull(AppUtils.loadItems(app, "database/focusen/topics.txt"));
        assertNull(AppUtils.loadLessonsFromColumns(app, "database/c.1.txt"));
        assertNull(AppUtils.loadLessons(app, "database/none.txt"));
    }

    @Test
    public void splitsSentencesAndWords() {
        // Each sentence keeps its end mark and trailing space, so the parts joined give the input
        // back; empty input yields an empty list, not null.
        assertEquals(Arrays.asList("I like tea. ", "Do you? ", "Yes!"), AppUtils.splitSentences("I like tea. Do you? Yes!"));
        assertTrue(AppUtils.splitSentences("").isEmpty());
        // A run of spaces or a tab counts as one separator, so no empty words appear.
        assertEquals(Arrays.asList("a", "big", "cat"), AppUtils.splitWords("a  big\tcat"));
    }

    @Test
    public void unzipsIntoItsFolderAndRefusesAnEntryThatClimbsOut() throws Exception {
        // The archives go under the external files dir because unzipFile takes paths relative to
        // it, here 'evoa/1.1.zip' unpacked into 'evoa'.
        File ext = app.getExternalFilesDir(null);
        new File(ext, "evoa").mkdirs();
        // Two flat entries; the content check reads back the name that zip wrote as the entry's
        // bytes.
        zip(new File(ext, "evoa/1.1.zip"), "1.1.mp3", "q.1.1.1.mp3");
        assertTrue(AppUtils.unzipFile(app, "evoa/1.1.zip", "evoa"));
        assertEquals("1.1.mp3", new String(Files.readAllBytes(new File(ext, "evoa/1.1.mp3").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(ext, "evoa/q.1.1.1.mp3").exists());
        // A directory entry followed by a file inside it, so the extraction has to create the 2.1
        // subfolder before it writes 2.1.mp3.
        zip(new File(ext, "evoa/2.1.zip"), "2.1/", "2.1/2.1.mp3");
        assertTrue(AppUtils.unzipFile(app, "evoa/2.1.zip", "evoa"));
        assertTrue(new File(ext, "evoa/2.1/2.1.mp3").isFile());

        // An entry named '../escaped.txt' would resolve one level above evoa; unzipFile must
        // return false and leave no file there.
        zip(new File(ext, "evoa/bad.zip"), "../escaped.txt");
        assertFalse(AppUtils.unzipFile(app, "evoa/bad.zip", "evoa"));
        assertFalse(new File(ext, "escaped.txt").exists());
    }

    @Test
    public void bookmarksFavouritesAndLastVisitsAreKept() throws Exception {
        // createTables runs on the fresh copy before any bookmark is saved.
        LessonDatabaseHelper news3 = openCopied("news3.db");
        news3.createTables();
        LessonEntry entry = new LessonEntry(7, "A New Job", "transcript", "1.7.zip");
        // translation and romanization are set so the bookmark list can be checked to carry them.
        entry.translation = "vocab";
        entry.romanization = "quiz";
        // Saving lesson 7 unit 2 twice must leave one row: the list holds 3 rows, for (7,2),
        // (3,10) and (7,6).
        news3.saveBookmark(entry, true, 2);
        news3.saveBookmark(entry, true, 2);
        news3.saveBookmark(new LessonEntry(3, "Cafe", "", ""), true, 10);
        news3.saveBookmark(entry, true, 6);
        // isBookmarked answers with the string "1" or "0", not a boolean.
        assertEquals("1", news3.isBookmarked(7, 2));

        ArrayList<LearningItem> lessons = news3.getBookmarkLessons();
        assertEquals(3, lessons.size());
        // The expected order and positions 12, 1 and 7 fix how the helper numbers and orders
        // bookmarks; getBookmarkItems shows the third row is unit 2, so neither list keeps save
        // order.
        assertEquals(12, lessons.get(0).position);
        // date comes back from romanization and subtitle from translation.
        assertEquals("quiz", lessons.get(0).date);
        assertEquals("vocab", lessons.get(0).subtitle);
        assertEquals(1, lessons.get(1).position);
        assertEquals(7, lessons.get(2).position);
        assertEquals(2, news3.getBookmarkItems().get(2).unit);

        // Saving with false removes only the (7,2) row, leaving 2.
        news3.saveBookmark(entry, false, 2);
        assertEquals("0", news3.isBookmarked(7, 2));
        assertEquals(2, news3.getBookmarkLessons().size());

        // Saving a last visit again under the same key replaces it, so 4 wins over 3; a key never
        // saved gives -1.
        news3.saveConvoLastVisit("SHORT_CONVO_Health", 3);
        news3.saveConvoLastVisit("SHORT_CONVO_Health", 4);
        assertEquals(4, news3.getConvoLastVisitLessonId("SHORT_CONVO_Health"));
        assertEquals(-1, news3.getConvoLastVisitLessonId("SHORT_CONVO_Food"));

        LessonDatabaseHelper learn = openCopied("learnenglish2.db");
        learn.setVoaLessonFavorite(2, true);
        learn.setBbcLessonFavorite(1, true);
        // The VOA and BBC flags both feed getFavorites; the two marked lessons come back at
        // positions 4 and 5, and clearing the VOA one leaves one.
        ArrayList<LearningItem> favourites = learn.getFavorites();
        assertEquals(2, favourites.size());
        assertEquals(4, favourites.get(0).position);
        assertEquals(5, favourites.get(1).position);
        learn.setVoaLessonFavorite(2, false);
        assertEquals(1, learn.getFavorites().size());

        LessonDatabaseHelper idioms = openCopied("idioms.db");
        idioms.setIdiomFavorite(4, true);
        // With 99999 as the argument, getIdioms returns only the idiom just starred, its favorite
        // field holding the string "1".
        ArrayList<Idiom> starred = idioms.getIdioms(99999);
        assertEquals(1, starred.size());
        assertEquals("a piece of cake", starred.get(0).getTitle());
        assertEquals("1", starred.get(0).favorite);
        idioms.saveLastVisit("IDIOM_1", 2);
        idioms.saveLastVisit("IDIOM_1", 3);
        assertEquals(3, idioms.getLastVisitLessonId("IDIOM_1"));
        // deleteLastVisit with the stored lesson id resets the key to -1.
        idioms.deleteLastVisit("IDIOM_1", 3);
        assertEquals(-1, idioms.getLastVisitLessonId("IDIOM_1"));
    }

    @Test
    public void updateTablesAppliesTheUpgradeOnce() throws Exception {
        LessonDatabaseHelper news3 = openCopied("news3.db");
        // upgrade43.txt is copied into the files dir before updateTables runs; the second call
        // must not add rows again, so level 2 still holds 3 news items.
        copyAsset("upgrade43.txt");
        news3.updateTables();
        news3.updateTables();
        ArrayList<LessonEntry> news = news3.getNewsByLevel(2);
        assertEquals(3, news.size());
        // For these rows audioName holds a category and extra the audio file name.
        assertEquals("science", news.get(0).audioName);
        assertEquals("202.mp3", news.get(0).extra);
        // getNextNewsId gives 203, one past the 202 carried in the first item's audio file name.
        assertEquals(203, news3.getNextNewsId(2));
    }

    private LessonDatabaseHelper openCopied(String name) throws Exception {
        // Opens the fresh copy by its absolute path with a null factory and version 1.
        return new LessonDatabaseHelper(app, copyAsset(name).getPath(), null, 1);
    }

    /**
     * Copies assets/database/<name> over any earlier file of that name in the files dir and
     * returns it; try-with-resources closes both streams even when the copy throws.
     */
    private File copyAsset(String name) throws Exception {
        File target = new File(app.getFilesDir(), name);
        try (InputStream in = app.getAssets().open("database/" + name); OutputStream out = new FileOutputStream(target)) {
            in.transferTo(out);
        }
        return target;
    }

    /**
     * Writes one entry per name with the name's UTF-8 bytes as content; a name ending in '/' makes
     * a directory entry.
     */
    private static void zip(File file, String... names) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
    }
}
