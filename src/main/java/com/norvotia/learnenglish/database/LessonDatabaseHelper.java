/*
 * Wraps a SQLite database of English-learning content behind query and update methods. It covers
 * conversations, two listening sets, VOA and BBC lessons, idioms, irregular verbs, news articles,
 * word lists, bookmarks and last-visited lessons. Each method builds its SQL, opens the database
 * through SQLiteOpenHelper, copies Cursor rows into LearningItem, LessonEntry, IrregularVerb,
 * Idiom or IndexedText objects, then closes the cursor and the database before returning. onCreate
 * and onUpgrade do nothing, so the bookmarks and ConvoLastVisits tables exist only after
 * createTables has run, which the bookmark and conversation-visit methods depend on. getFavorites
 * joins five favorite lists into one and tags each item's position with the list it came from.
 */
package com.norvotia.learnenglish.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norvotia.learnenglish.entities.IndexedText;
import com.norvotia.learnenglish.entities.Idiom;
import com.norvotia.learnenglish.entities.IrregularVerb;
import com.norvotia.learnenglish.entities.LearningItem;
import com.norvotia.learnenglish.entities.LessonEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps no state beyond what SQLiteOpenHelper holds, and the methods close the database they open,
 * so every reader copies its values out of the Cursor before closing and hands back plain objects.
 */
public class LessonDatabaseHelper extends SQLiteOpenHelper {
    public LessonDatabaseHelper(
            Context context,
            String name,
            SQLiteDatabase.CursorFactory factory,
            int version) {
        super(context, name, factory, 1);
    }
    /**
     * Stores the flag as the quoted text '1' or '0', which is what getVoaLessons compares against
     * with IFNULL(Favorite,'0') = '1'. For example, (42, true) runs UPDATE VOALessons SET
     * Favorite='1' WHERE LessonID=42.
     */
    public void setVoaLessonFavorite(int iLessonID, boolean bFav){
        String sFav = bFav?"'1'":"'0'";
        String sql = "UPDATE VOALessons SET Favorite="+sFav+" WHERE LessonID="+iLessonID;
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(sql);
        db.close();
    }
    /**
     * Writes an unquoted 1 or 0 into the row whose ROWID equals the id, matching the favorite = 1
     * test getIdioms uses for category 99999. Any exception, including one from opening the
     * database, is caught and dropped, so the caller gets no sign that the flag was not stored.
     */
    public void setIdiomFavorite(int iIdiomID, boolean bFavorite){
        try{
            String sFav = bFavorite?"1":"0";
            String sql = "UPDATE Idioms SET favorite = ^val^ WHERE ROWID = ";
            // The ^val^ placeholder takes the digit and the id is appended, so (7, true) becomes
            // "UPDATE Idioms SET favorite = 1 WHERE ROWID = 7".
            sql = sql.replace("^val^", sFav);
            sql += iIdiomID;
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(sql);
            db.close();
        }
        catch(Exception ex){
        }
    }
    /**
     * Deletes any bookmark with the same lesson number and exam type before anything else, so
     * saving twice never leaves two rows, and calling with isAdd false removes the bookmark. The
     * pair (lesson_id, exam_type) is the key that isBookmarked checks.
     */
    public void saveBookmark(LessonEntry lessonItem, boolean isAdd, int iType) {
        SQLiteDatabase db = getWritableDatabase();

        String sql = "DELETE FROM bookmarks WHERE lesson_id = ";
        sql += String.valueOf(lessonItem.number);
        sql += " AND exam_type = ";
        sql += String.valueOf(iType);
        db.execSQL(sql);

        if (isAdd) {
            // For exam types 1 and 2 an empty transcript is stored instead of lessonItem.vocabulary.
            String sTranscript = (iType==1 || iType==2)?"":lessonItem.vocabulary;
            String sql2 = "INSERT INTO bookmarks (lesson_id, title, content, audio, exam_type, vocab, quiz) VALUES (?, ?, ?, ?, ?, ?, ?)";
            // Column mapping: title gets lessonText, content the transcript, audio the extra
            // field, vocab the translation and quiz the romanization. getBookmarkLessons later
            // reads vocab and quiz back as subtitle and date for exam types 4 and 6.
            db.execSQL(
                    sql2,
                    new Object[]{
                            lessonItem.number,
                            lessonItem.lessonText,
                            sTranscript,
                            lessonItem.extra,
                            iType,
                            lessonItem.translation,
                            lessonItem.romanization }
                    );
        }

        db.close();
    }

    /**
     * Same quoted '1'/'0' convention as the VOA setter, keyed by ID, so getBbcLessons'
     * IFNULL(Favorite,'0') = '1' filter picks the row up.
     */
    public void setBbcLessonFavorite(int iLessonID, boolean bFav){
        String sFav = bFav?"'1'":"'0'";
        String sql = "UPDATE BBCLessons SET Favorite="+sFav+" WHERE ID="+iLessonID;
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(sql);
        db.close();
    }

    /**
     * IF NOT EXISTS makes repeated calls harmless. The table has no key, so the
     * one-row-per-(lesson_id, exam_type) rule rests entirely on saveBookmark deleting before it
     * inserts.
     */
    public void createBookmarksTable() {
        String createTable = "CREATE TABLE IF NOT EXISTS `bookmarks` ( `exam_type` INT, `lesson_id` INT, `title` VARCHAR, `content` VARCHAR, `audio` VARCHAR, `vocab` VARCHAR, `quiz` VARCHAR )";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(createTable);
        db.close();
    }
    /**
     * Holds one LessonID per Topic; saveConvoLastVisit keeps that true by deleting the topic's row
     * before inserting the new one.
     */
    public void createConvoLastVisitsTable() {
        String createTable = "CREATE TABLE IF NOT EXISTS `ConvoLastVisits` ( `Topic` VARCHAR, `LessonID` INT )";

        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(createTable);
        db.close();
    }

    /**
     * Creates the tables this app writes to in news3.db, if they are not there yet.
     */
    public void createTables() {
        // Each call opens and closes the database itself, so the two tables are created one after
        // the other on separate openings.
        createBookmarksTable();
        createConvoLastVisitsTable();
    }

    /**
     * Applies upgrade43.txt, which MainActivity copies beside the database files: one SQL
     * statement per line, blank lines and lines starting with "//" skipped. A statement that
     * fails, such as a column added by an earlier start, is skipped.
     */
    public void updateTables() {
        // The upgrade file is resolved in the parent directory of the path given as the database
        // name. When the file is absent, the method returns before opening the database.
        File upgradeFile = new File(new File(getDatabaseName()).getParentFile(), "upgrade43.txt");
        if (!upgradeFile.exists()) return;
        SQLiteDatabase db = getWritableDatabase();
        try (BufferedReader reader = new BufferedReader(new FileReader(upgradeFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimming before both checks means lines of only spaces, and "//" lines with
                // leading indentation, are skipped as well.
                if (line.trim().length() == 0 || line.trim().startsWith("//")) continue;
                try {
                    // Each line is executed as one whole statement, so a statement spread over
                    // several lines fails piece by piece and each piece is dropped by the catch
                    // below.
                    db.execSQL(line);
                } catch (SQLException ex) {
                    // already applied
                }
            }
        } catch (IOException e) {
            // A read error ends the loop there. Statements already executed stay applied, since
            // each execSQL outside a transaction commits on its own.
            e.printStackTrace();
        }
        db.close();
    }

    public LearningItem getBbcLesson(int iBbcLessonID) {

        // Joins the lesson to its detail rows through Category2 and drops detail rows with seq
        // 999. Because that test is on L2, a lesson with no remaining detail row matches nothing
        // and the method returns null. Only the first matching row is used.
        String selectQuery = "SELECT L1.ID, L1.Title, L2.Content, L2.URL, IFNULL(L1.Favorite,'0') FROM bbclessons L1 LEFT JOIN bbclessondetail L2 ON L1.ID = L2.Category2 WHERE L2.seq !=999 AND L1.ID = "+iBbcLessonID;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        LearningItem lessonItem = null;

        if (cursor.moveToFirst()) {
            lessonItem = new LearningItem(
                    cursor.getInt(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4));

            // The URL column fills both the constructor's fourth argument and description.
            lessonItem.description = cursor.getString(3);
        }

        cursor.close();
        db.close();

        return lessonItem;
    }

    /**
     * An empty category means all categories; any other value is bound as a query parameter. The
     * fourth column is the literal '6', so every item gets "6" in that constructor slot. Rows come
     * newest first by ReleasedDate, capped at 3000.
     */
    public ArrayList<LearningItem> getBbcLessons(String sCategory, boolean bFavoriteOnly) {
        String selectQuery = "SELECT ID, Title, Category1, '6', IFNULL(Favorite,'0') FROM bbclessons WHERE 1=1";
        String[] selectionArgs = null;

        if (!"".equals(sCategory)) {
            selectQuery += " AND Category1 = ?";
            selectionArgs = new String[]{sCategory};
        }

        if (bFavoriteOnly) {
            // IFNULL makes a lesson whose Favorite is NULL count as not favorite.
            selectQuery += " AND IFNULL(Favorite,'0') = '1'";
        }

        selectQuery += " ORDER BY ReleasedDate DESC LIMIT 3000";
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<LearningItem> lessonList = new ArrayList<>();
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

        while(cursor.moveToNext()) {
            LearningItem lessonItem = new LearningItem(
                    cursor.getInt(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4));
            lessonList.add(lessonItem);
        }

        cursor.close();
        db.close();
        return lessonList;
    }

    /**
     * Newest bookmarks come first, by ROWID. This method turns exam_type into the item type used
     * by callers: 10→1, 12→2, 11→3, 1→6, 2→7, 3→8, 4→11, 6→12. Any other exam_type keeps the
     * constructor's default type.
     */
    public ArrayList<LearningItem> getBookmarkLessons() {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<LearningItem> lessonList = new ArrayList<>();
        String sql = "SELECT exam_type, lesson_id, title, content, audio, vocab, quiz FROM bookmarks ORDER BY ROWID DESC";
        Cursor cursor = db.rawQuery(sql, null);

        while(cursor.moveToNext()) {
            // The last two constructor arguments are empty strings. The stored content and audio
            // are also the content path and audio URL that stories and famous people open with.
            LearningItem lessonItem = new LearningItem(
                    cursor.getInt(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    "",
                    "");
            lessonItem.summary = cursor.getString(3);
            lessonItem.description = cursor.getString(4);

            int examType = cursor.getInt(0);

            if (examType == 10) {
                lessonItem.position = 1;
            } else if (examType == 12) {
                lessonItem.position = 2;
            } else if (examType == 11) {
                lessonItem.position = 3;
            } else if (examType == 1) {
                lessonItem.position = 6;
            } else if (examType == 2) {
                lessonItem.position = 7;
            } else if (examType == 3) {
                lessonItem.position = 8;
            } else if (examType == 4) {
                lessonItem.position = 11;
                // For types 4 and 6, the quiz column (index 6) goes into date and vocab (index 5)
                // into subtitle, mirroring how saveBookmark stored romanization and translation.
                lessonItem.date = cursor.getString(6);
                lessonItem.subtitle = cursor.getString(5);
            } else if (examType == 6) {
                lessonItem.position = 12;
                lessonItem.date = cursor.getString(6);
                lessonItem.subtitle = cursor.getString(5);
            }

            lessonList.add(lessonItem);
        }

        cursor.close();
        db.close();
        return lessonList;
    }

    /**
     * Returns the string "1" when at least one bookmark matches both the lesson id and the exam
     * type, otherwise "0". COUNT(*) always yields one row, with 0 when nothing matches.
     */
    public String isBookmarked(int iLessonId, int examType) {
        String sReturn = "0";
        SQLiteDatabase db = getReadableDatabase();
        int iCount = 0;
        String sql = "SELECT COUNT(*) FROM bookmarks WHERE lesson_id = ";
        sql += String.valueOf(iLessonId);
        sql += " AND exam_type = ";
        sql += String.valueOf(examType);

        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            iCount = cursor.getInt(0);
        }

        if (iCount > 0) {
            sReturn = "1";
        }

        cursor.close();
        db.close();

        return sReturn;
    }

    /**
     * Lists bookmarks newest first by ROWID. lessonIndex keeps the raw exam_type, while unit maps
     * types 1 and 3 to 1 and types 2 and 4 to 2. Other types leave unit at the LessonEntry
     * default. For example, exam_type 3 gives lessonIndex 3 and unit 1.
     */
    public ArrayList<LessonEntry> getBookmarkItems() {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<LessonEntry> articles = new ArrayList<>();
        String sql = "SELECT exam_type, lesson_id, title, content, audio FROM bookmarks ORDER BY ROWID DESC";
        Cursor cursor = db.rawQuery(sql, null);

        while(cursor.moveToNext()) {
            LessonEntry oArticle = new LessonEntry(
                    cursor.getInt(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4));

            int iExamType = cursor.getInt(0);
            oArticle.lessonIndex = iExamType;

            if (iExamType == 1) {
                oArticle.unit = 1;
            } else if (iExamType == 2) {
                oArticle.unit = 2;
            } else if (iExamType == 3) {
                oArticle.unit = 1;
            } else if (iExamType == 4) {
                oArticle.unit = 2;
            }

            articles.add(oArticle);
        }

        cursor.close();
        db.close();
        return articles;
    }

    /**
     * The INNER JOIN means a conversation with no row in Conversation1Details returns null. LIMIT
     * 1 keeps a single detail row when several exist.
     */
    public LearningItem getConversation(int iConversationID) {
        String selectQuery = "SELECT L.LessonID, L.Title, L.Desc, L.Level, IFNULL(L.Favorite,'0'), D.Transcript, D.AudioNotes, D.AudioURL FROM Conversation1 L INNER JOIN Conversation1Details D ON L.LessonID=D.LessonID WHERE L.LessonID=";
        selectQuery += iConversationID;
        selectQuery += " LIMIT 1";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        LearningItem lessonItem = null;

        if (cursor.moveToFirst()) {
            lessonItem = new LearningItem(
                    cursor.getInt(0),  //ID
                    cursor.getString(1), //Title
                    cursor.getString(2), //Desc
                    cursor.getString(3), //Level
                    cursor.getString(4));  //Favorite

            // Transcript goes to summary, AudioNotes to extra and AudioURL to description, on top
            // of the five constructor values.
            lessonItem.summary = cursor.getString(5);
            lessonItem.extra = cursor.getString(6);
            lessonItem.description = cursor.getString(7);
        }

        cursor.close();
        db.close();

        return lessonItem;
    }

    /**
     * An empty level returns every level; otherwise the level is bound as a parameter. A null
     * level throws at equalsIgnoreCase. The LEFT JOIN keeps conversations that have no detail row,
     * and their description is then null. There is no ORDER BY, so row order is whatever SQLite
     * returns.
     */
    public ArrayList<LearningItem> getConversations(String sLevel, boolean bFavoriteOnly) {
        boolean bAllLevel = sLevel.equalsIgnoreCase("");
        String selectQuery = "SELECT t1.LessonID, t1.Title, t1.Desc, t1.Level, IFNULL(Favorite,'0'), t2.AudioURL FROM Conversation1 t1 LEFT JOIN Conversation1Details t2 ON t1.LessonID=t2.LessonID WHERE 1=1";
        String[] selectionArgs = null;

        if (!bAllLevel) {
            selectQuery = "SELECT t1.LessonID, t1.Title, t1.Desc, t1.Level, IFNULL(Favorite,'0'), t2.AudioURL FROM Conversation1 t1 LEFT JOIN Conversation1Details t2 ON t1.LessonID=t2.LessonID WHERE 1=1";
            selectQuery += " AND t1.Level=?";
            selectionArgs = new String[]{sLevel};
        }

        if (bFavoriteOnly) {
            // Compares Favorite directly, without IFNULL, so a NULL Favorite fails the test just
            // as '0' does.
            selectQuery += " AND t1.Favorite = '1'";
        }

        SQLiteDatabase db = getReadableDatabase();
        ArrayList<LearningItem> lessonList = new ArrayList<>();
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

        while(cursor.moveToNext()) {
            LearningItem lessonItem = new LearningItem(
                    cursor.getInt(0), //ID
                    cursor.getString(1), //Title
                    cursor.getString(2), //Desc
                    cursor.getString(3), //Level
                    cursor.getString(4));  //Favorite
            // AudioURL from the joined detail row becomes description.
            lessonItem.description = cursor.getString(5);
            lessonList.add(lessonItem);
        }

        cursor.close();
        db.close();
        return lessonList;
    }
    /**
     * Uses the nine-argument constructor with the columns in SELECT order. Favorite is passed raw,
     * without IFNULL, so it can be null. The favorite filter compares against the number 1.
     */
    public ArrayList<LearningItem> getListening2Lessons( boolean bFavoriteOnly) {
        String selectQuery = "SELECT ROWID, Name, Occupation, Sex, Flag, Age, Profile, AudioURL, Favorite FROM Listening2 WHERE 1 = 1";

        if (bFavoriteOnly) {
            selectQuery += " AND Favorite = 1";
        }

        SQLiteDatabase db = getReadableDatabase();
        ArrayList<LearningItem> lessonList = new ArrayList<>();
        Cursor cursor = db.rawQuery(selectQuery, null);

        while(cursor.moveToNext()) {
            LearningItem lessonItem = new LearningItem(
                    cursor.getInt(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getString(7),
                    cursor.getString(8));
            lessonList.add(lessonItem);
        }

        cursor.close();
        db.close();
        return lessonList;
    }

    /**
     * Builds one list in a fixed order: conversations tagged position 1, Listening1 2, Listening2
     * 3, VOA 4, BBC 5. The position tells the caller which source each item came from. Each
     * sub-query opens and closes the database on its own, five times in all.
     */
    public ArrayList<LearningItem> getFavorites() {
        //CONVERSATION
        ArrayList<LearningItem> fullList = getConversations("", true);

        Iterator<LearningItem> conversationIterator = fullList.iterator();

        while(conversationIterator.hasNext()) {
            LearningItem item = conversationIterator.next();
            item.position = 1;
        }

        //LISTENING1
        ArrayList<LearningItem> listeningList1 = getListening1Lessons( true);

        LearningItem item;
        // The position assignment sits in the for loop's update clause, which runs after each body
        // has set item, so every Listening1 item ends up with position 2.
        for(Iterator<LearningItem> listening1Iterator = listeningList1.iterator(); listening1Iterator.hasNext(); item.position = 2) {
            item = listening1Iterator.next();
        }

        fullList.addAll(listeningList1);

        //LISTENING2
        ArrayList<LearningItem> listeningList2 = getListening2Lessons(true);
        Iterator<LearningItem> listening2Iterator = listeningList2.iterator();

        while(listening2Iterator.hasNext()) {
            item = listening2Iterator.next();
            item.position = 3;
        }

        fullList.addAll(listeningList2);
        //VOA
        ArrayList<LearningItem> voaList = getVoaLessons("", true);
        Iterator<LearningItem> voaIterator = voaList.iterator();

        while(voaIterator.hasNext()) {
            item = voaIterator.next();
            item.position = 4;
        }

        fullList.addAll(voaList);
        //BBC
        ArrayList<LearningItem> bbcList = getBbcLessons("", true);
        Iterator<LearningItem> bbcIterator = bbcList.iterator();

        while(bbcIterator.hasNext()) {
            item = bbcIterator.next();
            item.position = 5;
        }

        fullList.addAll(bbcList);
        return fullList;
    }

    /**
     * Returns null when no row has that ROWID; otherwise the twelve columns are passed in SELECT
     * order to the constructor.
     */
    public IrregularVerb getIrregularVerb(int iIrregularVerbID){
        String selectQuery  = "SELECT ROWID, BaseForm, PastSimple, PastPart, Person3rd, Gerund, Definition, BaseFormAudioURL, PastSimpleAudioURL, PastParticipleAudioURL, Person3rdAudioURL, GerundAudioURL FROM IVerbsFull WHERE ROWID = "+iIrregularVerbID;
        SQLiteDatabase db = getReadableDatabase();
        IrregularVerb irregularVerb = null;
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            irregularVerb = new IrregularVerb(
                    cursor.getInt(0),  //ID
                    cursor.getString(1), //BaseForm
                    cursor.getString(2),  //PastSimple
                    cursor.getString(3),  //PastParticiple
                    cursor.getString(4),  //Person3rd
                    cursor.getString(5),  //Gerund
                    cursor.getString(6),  //Define
                    cursor.getString(7),  //BaseFormAudioURL
                    cursor.getString(8),  //PastSimpleAudioURL
                    cursor.getString(9),  //PastParticipleAudioURL
                    cursor.getString(10),  //Person3rdAudioURL
                    cursor.getString(11));  //GerundAudioURL
        }

        cursor.close();
        db.close();

        return irregularVerb;
    }

    /**
     * Reads every verb with the same twelve-column mapping as getIrregularVerb, in no set order.
     */
    public ArrayList<IrregularVerb> getIrregularVerbs(){
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<IrregularVerb> irregularVerbsList = new ArrayList<>();
        String selectQuery = "SELECT ROWID, BaseForm, PastSimple, PastPart, Person3rd, Gerund, Definition, BaseFormAudioURL, PastSimpleAudioURL, PastParticipleAudioURL, Person3rdAudioURL, GerundAudioURL FROM IVerbsFull";
        Cursor cursor = db.rawQuery(selectQuery, null);

        while(cursor.moveToNext()) {
            IrregularVerb irregularVerb = new IrregularVerb(
                    cursor.getInt(0),
                    cursor.getString(1), //BaseForm
                    cursor.getString(2),  //PastSimple
                    cursor.getString(3),  //PastParticiple
                    cursor.getString(4),  //Person3rd
                    cursor.getString(5),  //Gerund
                    cursor.getString(6),  //Define
                    cursor.getString(7),  //BaseFormAudioURL
                    cursor.getString(8),  //PastSimpleAudioURL
                    cursor.getString(9),  //PastParticipleAudioURL
                    cursor.getString(10),  //Person3rdAudioURL
                    cursor.getString(11));  //GerundAudioURL
            irregularVerbsList.add(irregularVerb);
        }

        cursor.close();
        db.close();
        return irregularVerbsList;
    }

    /**
     * Returns only categories with MenuID 1, sorted by name, each as an id and name pair.
     */
    public ArrayList<IndexedText> getCategories(){
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<IndexedText> categories = new ArrayList<>();
        String selectQuery = "SELECT CatID, CatName FROM Categories WHERE MenuID = 1 ORDER BY CatName ASC";
        Cursor cursor = db.rawQuery(selectQuery, null);

        while(cursor.moveToNext()) {
            IndexedText it = new IndexedText(cursor.getInt(0), cursor.getString(1));
            categories.add(it);
        }

        cursor.close();
        db.close();
        return categories;
    }

    /**
     * Returns -1 when the topic has no saved row. String.valueOf turns a null topic into the text
     * "null", which is the same key saveLastVisit stores for a null topic.
     */
    public int getLastVisitLessonId(String sTopic) {
        String selectQuery = "SELECT LessonID FROM LastVisits WHERE Topic = ?";
        int iLastVisitLesson = -1;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(sTopic)});

        if (cursor.moveToNext()) {
            iLastVisitLesson = cursor.getInt(0);
        }

        cursor.close();
        db.close();

        return iLastVisitLesson;
    }

    /**
     * Category 99999 selects favorites from every category, 99990 selects every idiom, and any
     * other value filters on CatID; for example, 3 adds WHERE CatID = 3. A NULL favorite comes
     * back as '0'.
     */
    public ArrayList<Idiom> getIdioms(int iCategory) {
        String selectQuery = "SELECT ROWID, CatID, Idiom, Define, Ex, IFNULL(favorite,'0') FROM Idioms";

        if (iCategory == 99999) {
            selectQuery += " WHERE favorite = 1";
        } else if (iCategory != 99990) {
            selectQuery = "SELECT ROWID, CatID, Idiom, Define, Ex, IFNULL(favorite,'0') FROM Idioms";
            selectQuery += " WHERE CatID = " + iCategory;
        }

        SQLiteDatabase db = getReadableDatabase();
        ArrayList<Idiom> idiomsList = new ArrayList<>();
        Cursor cursor = db.rawQuery(selectQuery, null);

        while(cursor.moveToNext()) {
            Idiom idiom = new Idiom(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5));
            idiomsList.add(idiom);
        }

        cursor.close();
        db.close();
        return idiomsList;
    }

    /**
     * Returns the 20 newest articles by NewsID. Level 2 also takes in level-1 articles. The audio
     * name is the id plus ".mp3", so NewsID 512 gives "512.mp3". Vocab fills translation, Quiz
     * fills romanization, Level fills unit and Topic fills audioName, the reverse of saveNews'
     * mapping.
     */
    public ArrayList<LessonEntry> getNewsByLevel(int iLevel) {
        String selectQuery = "SELECT NewsID, Level, Title, Content, Vocab, IFNULL(Quiz,'') AS Quiz, IFNULL(Topic, '') AS Topic FROM News WHERE Level = " + iLevel + " ORDER BY NewsID DESC LIMIT 20";

        if (iLevel == 2) {
            selectQuery = "SELECT NewsID, Level, Title, Content, Vocab, IFNULL(Quiz,'') AS Quiz, IFNULL(Topic, '') AS Topic FROM News WHERE Level IN (1,2) ORDER BY NewsID DESC LIMIT 20";
        }

        SQLiteDatabase db = getReadableDatabase();
        ArrayList<LessonEntry> newsList = new ArrayList<>();
        Cursor cursor = db.rawQuery(selectQuery, null);

        while(cursor.moveToNext()) {
            LessonEntry article = new LessonEntry(
                    cursor.getInt(0),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getInt(0) + ".mp3");

            article.translation = cursor.getString(4);
            article.romanization = cursor.getString(5);
            article.unit = cursor.getInt(1);
            article.audioName = cursor.getString(6);
            newsList.add(article);
        }

        cursor.close();
        db.close();
        return newsList;
    }

    /**
     * Returns -1 when the topic has no row. The topic is bound as a parameter, and a null topic
     * throws at endsWith.
     */
    public int getConvoLastVisitLessonId(String sTopic) {
        String selectQuery = "SELECT LessonID FROM ConvoLastVisits WHERE Topic = ?";
        if (sTopic.endsWith("400 Sentences")) {
            selectQuery = "SELECT LessonID FROM ConvoLastVisits WHERE Topic = ?";
        }

        int iLastVisitLesson = -1;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{sTopic});

        if (cursor.moveToNext()) {
            iLastVisitLesson = cursor.getInt(0);
        }

        cursor.close();
        db.close();

        return iLastVisitLesson;
    }


    /**
     * Looks only at rows of the given level. On an empty level MAX is NULL, which getInt reads as
     * 0, so the first id is 1. A level whose highest id is 120 gives 121.
     */
    public int getNextNewsId(int iLevel) {
        String selectQuery = "SELECT MAX(NewsID) FROM News WHERE Level = " + iLevel;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        int iMaxNewsID = 0;

        if (cursor.moveToNext()) {
            iMaxNewsID = cursor.getInt(0);
        }

        cursor.close();
        db.close();
        return iMaxNewsID + 1;
    }

    /**
     * Returns null when no row has that ROWID. Unlike getListening1Lessons, it leaves description
     * unset.
     */
    public LearningItem getListening1Lesson(int iLessonID) {
        String selectQuery = "SELECT ROWID, Title, Content, AudioURL, IFNULL(Favorite,'0') FROM Listening1 WHERE ROWID=";
        selectQuery += iLessonID;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        LearningItem lessonItem = null;

        if (cursor.moveToFirst()) {
            lessonItem = new LearningItem(
                    cursor.getInt(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4));
        }

        cursor.close();
        db.close();
        return lessonItem;
    }

    public ArrayList<LearningItem> getListening1Lessons( boolean bFavoriteOnly) {
        String selectQuery = "SELECT ROWID, Title, Content, AudioURL, IFNULL(Favorite,'0') FROM Listening1 WHERE 1=1";
        if (bFavoriteOnly) {
            // Compares Favorite as the text '1', the form the list's IFNULL default also uses.
            selectQuery += " AND Favorite = '1'";
        }

        SQLiteDatabase db = getReadableDatabase();
        ArrayList<LearningItem> lessonList = new ArrayList<>();
        Cursor cursor = db.rawQuery(selectQuery, null);

        while(cursor.moveToNext()) {
            LearningItem lessonItem = new LearningItem(
                    cursor.getInt(0), //ID
                    cursor.getString(1), //Title
                    cursor.getString(2), //Content
                    cursor.getString(3), //AudioURL
                    cursor.getString(4));  //Favorite
            // Also copies AudioURL into description, as the VOA and BBC single-lesson readers do.
            lessonItem.description = cursor.getString(3);  //AudioURL
            lessonList.add(lessonItem);
        }

        cursor.close();
        db.close();
        return lessonList;
    }
    /**
     * The LEFT JOIN still returns a lesson with no detail row, with null content and URL. Only the
     * first joined row is read, and the URL is copied into description as well.
     */
    public LearningItem getVoaLesson(int iLessonID) {
        String selectQuery = "SELECT L1.LessonID, L1.Title, L2.Content, L2.AudioURL, IFNULL(L1.Favorite,'0') FROM VOALessons L1 LEFT JOIN VOALessonDetails L2 ON L1.LessonID=L2.LessonID WHERE L1.LessonID="+iLessonID;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        LearningItem lessonItem = null;

        if (cursor.moveToFirst()) {
            lessonItem = new LearningItem(
                    cursor.getInt(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4));
            lessonItem.description = cursor.getString(3);
        }

        cursor.close();
        db.close();
        return lessonItem;
    }

    /**
     * Works like getBbcLessons, but the fourth column is the literal '5' and ordering is by
     * DateReleased. An empty category means all categories, and favorites are tested through
     * IFNULL.
     */
    public ArrayList<LearningItem> getVoaLessons(String sCategory, boolean bFavoriteOnly) {
        String selectQuery = "SELECT LessonID, Title, Category, '5', IFNULL(Favorite,'0') FROM voalessons WHERE 1=1";
        String[] selectionArgs = null;
        if (!"".equals(sCategory)) {
            selectQuery += " AND Category = ?";
            selectionArgs = new String[]{sCategory};
        }

        if (bFavoriteOnly) {
            selectQuery += " AND IFNULL(Favorite,'0') = '1'";
        }

        selectQuery += " ORDER BY DateReleased DESC LIMIT 3000";
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<LearningItem> lessonList = new ArrayList<>();
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

        while(cursor.moveToNext()) {
            LearningItem lessonItem = new LearningItem(
                    cursor.getInt(0),  //ID
                    cursor.getString(1), //Title
                    cursor.getString(2),  //Category
                    cursor.getString(3),
                    cursor.getString(4));  //Favorite
            lessonList.add(lessonItem);
        }

        cursor.close();
        db.close();
        return lessonList;
    }

    /**
     * Same query and field mapping as getNewsByLevel, including level 2 taking in level 1, but
     * capped at 2000 articles instead of 20.
     */
    public ArrayList<LessonEntry> getLatestNews(int iLevel) {
        String selectQuery = "SELECT NewsID, Level, Title, Content, Vocab, IFNULL(Quiz,'') AS Quiz, IFNULL(Topic,'') AS Topic FROM News WHERE Level = "+ iLevel + " ORDER BY NewsID DESC LIMIT 2000";
        if (iLevel == 2) {
            selectQuery = "SELECT NewsID, Level, Title, Content, Vocab, IFNULL(Quiz,'') AS Quiz, IFNULL(Topic,'') AS Topic FROM News WHERE Level IN (1,2) ORDER BY NewsID DESC LIMIT 2000";
        }

        SQLiteDatabase db = getReadableDatabase();
        ArrayList<LessonEntry> newsList = new ArrayList<>();
        Cursor cursor = db.rawQuery(selectQuery, null);

        while(cursor.moveToNext()) {
            LessonEntry lessonItem = new LessonEntry(
                    cursor.getInt(0),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getInt(0) + ".mp3");
            lessonItem.translation = cursor.getString(4);
            lessonItem.romanization = cursor.getString(5);
            lessonItem.unit = cursor.getInt(1);
            lessonItem.audioName = cursor.getString(6);
            newsList.add(lessonItem);
        }

        cursor.close();
        db.close();
        return newsList;
    }
    public ArrayList<String> getWordList(int iWordSet) {
        String sql = "SELECT DISTINCT Word FROM @TABLE@ WHERE mp3='1'";
        String sTable = "";
        if (iWordSet == 0) {
            sTable = "mostcommon_result";
            sql = sql.replace("@TABLE@", sTable);
        } else if (iWordSet == 1) {
            sTable = "ielts_academic_result";
            sql = sql.replace("@TABLE@", sTable);
        } else if (iWordSet == 2) {
            sTable = "toeic_result";
            sql = sql.replace("@TABLE@", sTable);
        } else if (iWordSet == 3) {
            sTable = "toefl_result";
            sql = sql.replace("@TABLE@", sTable);
        } else if (iWordSet == 4) {
            sTable = "kidwords_result";
            sql = sql.replace("@TABLE@", sTable);
        }

        SQLiteDatabase db = getReadableDatabase();
        ArrayList<String> words = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, null);

        while(cursor.moveToNext()) {
            words.add(cursor.getString(0));
        }

        cursor.close();
        db.close();
        return words;
    }

    /**
     * Removes the saved lesson for the topic, so getLastVisitLessonId then returns -1 for it.
     */
    public void deleteLastVisit(String topic, int iLessonID) {
        String sql = "DELETE FROM LastVisits WHERE Topic=?";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(sql, new Object[]{String.valueOf(topic)});
        db.close();
    }

    /**
     * Deleting before inserting keeps one row per topic. Saving ("Daily", 5) and then ("Daily", 9)
     * leaves a single row, and getConvoLastVisitLessonId("Daily") returns 9.
     */
    public void saveConvoLastVisit(String sTopic, int iLessonID) {
        String deleteSql = "DELETE FROM ConvoLastVisits WHERE Topic=?";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(deleteSql, new Object[]{String.valueOf(sTopic)});
        String insertSql = "INSERT INTO ConvoLastVisits (Topic, LessonID) VALUES(?, ?)";
        db.execSQL(insertSql, new Object[]{String.valueOf(sTopic), iLessonID});
        db.close();
    }
    /**
     * Same delete-then-insert pattern on LastVisits, giving one lesson per key for
     * getLastVisitLessonId.
     */
    public void saveLastVisit(String sKey, int iLessonID) {
        String deleteSql = "DELETE FROM LastVisits WHERE Topic=?";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(deleteSql, new Object[]{String.valueOf(sKey)});
        String insertSql = "INSERT INTO LastVisits (Topic, LessonID) VALUES(?, ?)";
        db.execSQL(insertSql, new Object[]{String.valueOf(sKey), iLessonID});
        db.close();
    }

    /**
     * Replaces the article keyed by NewsID and Level. lessonText goes to Title, vocabulary to
     * Content, translation to Vocab, romanization to Quiz and audioName to Topic, which is the
     * mapping getNewsByLevel and getLatestNews read back. Exceptions are caught and dropped.
     */
    public void saveNews(LessonEntry news) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            String deleteSql = "DELETE FROM News WHERE NewsID = ? AND Level = ?";
            db.execSQL(deleteSql, new Object[]{news.number, news.unit});
            String insertSql = "INSERT INTO News (NewsID, Level, Title, Content, Vocab, Quiz, Topic) VALUES (?, ?, ?, ?, ?, ?, ?)";
            db.execSQL(insertSql, new Object[]{
                    news.number,
                    news.unit,
                    news.lessonText,
                    news.vocabulary,
                    news.translation,
                    news.romanization,
                    news.audioName });

            db.close();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Empty, so SQLite creating a new database file makes no tables; the bookmark and
     * conversation-visit tables come from createTables.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
    }

    /**
     * Does nothing on a version change; schema changes go through updateTables and its upgrade
     * file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }
}
