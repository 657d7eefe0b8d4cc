/*
 * Static helpers shared across the app: alert dialogs, sentence and word splitting, zip extraction
 * under the app's external files folder, dp and sp conversion, adaptive banner sizing, permission
 * and network checks, and loaders that turn pipe-delimited asset files into entity lists. It also
 * holds mutable global state: flags, content URL and key constants, the current tab and indexes,
 * and four database helper references that stay null until the matching open method runs. The
 * asset loaders share one pattern: skip blank lines and lines starting with //, split on '|', trim
 * each field, and return null instead of a partial list on any exception. Sentence-building
 * progress is kept in the "elearning" preferences file.
 */
package com.norvotia.learnenglish.database;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;

import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.entities.Idiom;
import com.norvotia.learnenglish.entities.LearningItem;
import com.norvotia.learnenglish.entities.LessonEntry;
import com.norvotia.learnenglish.entities.TopicEntry;
import com.google.android.gms.ads.AdSize;

import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AppUtils {

    /**
     * Only loggingEnabled is initialised to true; forceRefresh and permissionGranted start false,
     * the Java default for static booleans.
     */
    public static boolean forceRefresh, permissionGranted, loggingEnabled = true;
    public static String prefsName = "eLearningStudyEnglish";

    public static String conversationUrl = "http://content.example/eenspeaking/conversation/";
    public static String focusUrl = "http://content.example/eenspeaking/focus/";
    public static String news1ImagesUrl = "http://content.example/eenspeaking/news_1_images/";
    public static String news2ImagesUrl = "http://content.example/eenspeaking/news_2_images/";
    public static String news3ImagesUrl = "http://content.example/eenspeaking/news_3_images/";
    public static String news4ImagesUrl = "http://content.example/eenspeaking/news_4_images/";
    public static String news5ImagesUrl = "http://content.example/eenspeaking/news_5_images/";
    public static String news1Url = "http://content.example/eenspeaking/news_1/";
    public static String news2Url = "http://content.example/eenspeaking/news_2/";
    public static String news3Url = "http://content.example/eenspeaking/news_3/";
    public static String news4Url = "http://content.example/eenspeaking/news_4/";
    public static String news5Url = "http://content.example/eenspeaking/news_5/";
    public static String newsApiUrl = "http://content.example/eenspeaking/service/getnews_v2.php";
    public static String bbcChannel = "bbc6", bbcRecordingPrefix = "eRecordingBBC6";
    public static String americanEnglishWordUrl = "http://content.example/americanenglish/getenword_v2.php";

    /**
     * Each helper stays null until its open method runs; calling an open method again replaces the
     * reference with a new helper.
     */
    public static LessonDatabaseHelper learnEnglishDb, words2Db, news3Db, idiomsDb;

    public static float slowPlaybackSpeed = 0.61F;

    public static int selectedTab, sentenceIndex;
    public static String evoaKey = "evoa", focusKey = "foc";
    /**
     * Starts at -1, unlike selectedTab and sentenceIndex, which default to 0.
     */
    public static int currentIndex = -1;

    public static String news1Key = "eNews1", news2Key = "eNews2",
            news3Key = "eNews3",
            news4Key = "eNews4",
            news5Key = "eNews5",
            recordingPrefix = "eRecording_",
            recording1Key = "eRecording_1",
            recording2Key = "eRecording_2",
            recordingNews1Key = "eRecordingNews_1",
            recordingNews2Key = "eRecordingNews_2",
            recordingNewsPrefix = "eRecordingNews_",
            videoPrefix = "v_",
            phrasalVerbsKey = "phverbs";

    /**
     * The single positive button uses the platform's yes label and dismisses the dialog; the title
     * is set to an empty string.
     */
    public static void showAlert(Context context, String message) {
        new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .setTitle("").setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                })
                .show();
    }

    /**
     * The OK listener does nothing itself; the dialog still closes because AlertDialog buttons
     * dismiss it by default.
     */
    public static void showTitledAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_dialer)
                .show();

    }

    /**
     * Cuts the text between consecutive boundaries of a US-locale sentence BreakIterator, so each
     * piece keeps its trailing punctuation and spaces: "Hi there. Bye." gives "Hi there. " and
     * "Bye.". An empty string gives an empty list, because next() returns DONE at once.
     */
    public static ArrayList<String> splitSentences(String para) {
        ArrayList<String> result=new ArrayList<>();
        BreakIterator scanner = BreakIterator.getSentenceInstance(Locale.US);
        scanner.setText(para);
        int start = scanner.first();
        int end;
        while((end = scanner.next())!=BreakIterator.DONE) {
            String sentence=para.substring(start, end);
            result.add(sentence);
            start=end;
        }
        return result;
    }

    /**
     * Splits on runs of whitespace. Leading whitespace yields an empty first element ("  a b"
     * gives "", "a", "b"), while trailing whitespace adds nothing because String.split drops
     * trailing empty strings; an empty paragraph gives a list holding one empty string.
     */
    public static ArrayList<String> splitWords(String paragraph) {
        String[] words = paragraph.split("\\s+");
        ArrayList<String> result = new ArrayList<>();
        for (String word : words) {
            result.add(word);
        }
        return result;
    }

    /**
     * Extracts a zip from the app's external files directory into folderName under that same
     * directory. Returns false on any IOException, including a rejected entry, and true otherwise;
     * extraction stops at the first failure, and files written before it stay on disk.
     */
    public static boolean unzipFile(Context context, String zipFilename, String folderName) {
        try (FileInputStream fis = new FileInputStream(new File(context.getExternalFilesDir(null), zipFilename));
             ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fis))) {
            ZipEntry ze;
            int size;
            byte[] buffer = new byte[1024];

            while ((ze = zin.getNextEntry()) != null)  {
                String name = ze.getName();
                // The test matches "__MACOSX/" anywhere in the entry path, so those entries and
                // everything under them are skipped.
                if (name.contains("__MACOSX/"))
                    continue;

                // Directory entries are checked against and created under folderName, like the
                // files.
                if (ze.isDirectory()) {
                    File fmd = new File(context.getExternalFilesDir(null), folderName + "/" + name);
                    if (!isInsideFolder(new File(context.getExternalFilesDir(null), folderName), fmd))
                        throw new IOException("Invalid zip entry: " + name);
                    fmd.mkdirs();
                    continue;
                }

                // Parent folders are not created for files, so folderName must already exist or
                // the archive must list each directory entry before the files inside it; otherwise
                // opening the output stream fails and the method returns false.
                File outFile = new File(context.getExternalFilesDir(null), folderName + "/" + name);
                // Names such as "../x" that resolve outside the target folder after
                // canonicalisation abort the whole extraction.
                if (!isInsideFolder(new File(context.getExternalFilesDir(null), folderName), outFile))
                    throw new IOException("Invalid zip entry: " + name);
                try (FileOutputStream fout = new FileOutputStream(outFile)) {
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so this loop copies one file.
                    while ((size = zin.read(buffer)) != -1) {
                        fout.write(buffer, 0, size);

                    }
                }

                zin.closeEntry();
            }
        }  catch(IOException e)  {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Appending the separator stops a sibling such as "folderX" from passing as inside "folder";
     * the folder itself also fails, since its canonical path lacks the trailing separator.
     * Canonical paths resolve ".." and symbolic links before comparing.
     */
    private static boolean isInsideFolder(File folder, File target) throws IOException {
        String folderPath = folder.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(folderPath);
    }

    /**
     * Trims, then upper-cases only the first character with the default locale; an empty or
     * all-space string makes substring(0,1) throw StringIndexOutOfBoundsException.
     */
    public static String capitalize(String text) {
        text = text.trim();
        return text.substring(0,1).toUpperCase() + text.substring(1);
    }

    /**
     * Scales by the display density and truncates toward zero: 10dp at density 2.75 is 27.5,
     * returned as 27.
     */
    public static int dpToPx(float dp, Context context){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Same as dpToPx, but the scaled density also follows the user's font size setting.
     */
    public static int spToPx(float sp, Context context){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Each open method builds an absolute path in the internal files directory; the four files are
     * learnenglish2.db, idioms.db, news3.db and words2.db.
     */
    public static void openLearnEnglishDb(Context context) {
        String dbfile = context.getFilesDir().getPath() + File.separator + "learnenglish2.db";
        learnEnglishDb = new LessonDatabaseHelper(context, dbfile, null, 1);
    }

    public static void openIdiomsDb(Context context) {
        String dbfile = context.getFilesDir().getPath() + File.separator + "idioms.db";
        idiomsDb = new LessonDatabaseHelper(context, dbfile, null, 1);
    }

    public static void openNews3Db(Context context) {
        String dbfile = context.getFilesDir().getPath() + File.separator + "news3.db";
        news3Db = new LessonDatabaseHelper(context, dbfile, null, 1);
    }

    public static void openWords2Db(Context context) {
        String dbfile = context.getFilesDir().getPath() + File.separator + "words2.db";
        words2Db = new LessonDatabaseHelper(context, dbfile, null, 1);
    }

    /**
     * Converts the window width from pixels to dp, truncating, and asks for an anchored adaptive
     * banner of that width in the current orientation: 1080 px at density 2.625 gives 411 dp.
     */
    public static AdSize getAdSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * When there is no '/', lastIndexOf gives -1 and the whole path is returned; "a/b.mp3" gives
     * "b.mp3", and a path ending in '/' gives "".
     */
    public static String getFileName(String path) {
        int start = path.lastIndexOf('/');
        return path.substring(start + 1, path.length());
    }

    /**
     * Reads database/phrasal_verbs.lst rows of number|idiom|meaning|example|flag; with all false,
     * only rows whose flag is "1" are kept. Examples are lower-cased, and a row with fewer than
     * five fields or a non-numeric number makes the whole call return null.
     */
    public static ArrayList<Idiom> loadPhrasalVerbs(Context context, boolean all) {
        try {
            ArrayList<Idiom> items = new ArrayList<>();
            InputStream fis = context.getAssets().open("database/phrasal_verbs.lst");
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String line;
            while ((line = reader.readLine()) != null) {
                // Comment and blank tests use the trimmed line, but the split uses the raw line,
                // so each field is trimmed on its own.
                if (!line.trim().startsWith("//") && line.trim().length() > 0) {
                    String[] parts = line.split("\\|");
                    int no = Integer.parseInt(parts[0].trim());
                    String idiom = parts[1].trim();
                    String meaning = parts[2].trim();
                    String example = parts[3].trim().toLowerCase();
                    String flag = parts[4].trim().toLowerCase();

                    if (!all) {
                        if (flag.equalsIgnoreCase("1"))
                            items.add(new Idiom(no, 0, idiom, meaning, example, "0"));
                    }
                    else
                        items.add(new Idiom(no, 0, idiom, meaning, example, "0"));
                }
            }
            reader.close();
            fis.close();
            return items;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the value saved by saveSentenceBuildingIndex, or 0 when nothing has been saved yet.
     */
    public static int getSentenceBuildingIndex(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("elearning", Context.MODE_PRIVATE);
        if (sharedPreferences.contains("elearning_sentence_building_index")) {
            return sharedPreferences.getInt("elearning_sentence_building_index", 0);
        } else
            return 0;
    }

    /**
     * Returns the level saved by saveSentenceBuilding, or 0 when none has been saved.
     */
    public static int getSentenceBuilding(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("elearning", Context.MODE_PRIVATE);
        if (sharedPreferences.contains("elearning_sentence_building")) {
            return sharedPreferences.getInt("elearning_sentence_building", 0);
        } else
            return 0;
    }

    /**
     * Returns true below API 23, for a null array and for an empty one; otherwise it stops at the
     * first permission that is not granted and returns false.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= 23 && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * False when there is no active network; otherwise it reports whether that network is
     * connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    /**
     * Inclusive range: randomInt(3, 5) returns 3, 4 or 5. max must be at least min, because
     * nextInt throws for a bound of zero or less; a new Random is created on each call.
     */
    public static int randomInt(int min,int max){
        return new Random().nextInt((max - min) + 1) + min;
    }

    /**
     * Sizes the buffer from available(), reads once and decodes with the platform default charset;
     * an IOException such as a missing asset returns "", not null.
     */
    public static String readAssetText(Context context, String path) {
        try {
            InputStream is = context.getAssets().open(path);
            int size = is.available();

            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // Convert the buffer into a string.
            return new String(buffer);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Parses database/famous_people.med rows of number|name|full name|description|year: the short
     * name goes to text, the full name to name, the description to description and the year to
     * summary, with meaning and example empty.
     */
    public static ArrayList<LearningItem> loadFamousPeople(Context context) {
        try {
            ArrayList<LearningItem> items = new ArrayList<>();
            InputStream fis = context.getAssets().open("database/famous_people.med");
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().startsWith("//") && line.trim().length() > 0) {
                    String[] parts = line.split("\\|");
                    int no = Integer.parseInt(parts[0].trim());
                    String name = parts[1].trim();
                    String fullname = parts[2].trim();
                    String description = parts[3].trim();
                    String year = parts[4].trim();
                    // favorite "" means the item is never marked favorite.
                    LearningItem item = new LearningItem(no, name, "", "", "");
                    item.name = fullname;
                    item.description = description;
                    item.summary = year;
                    items.add(item);
                }
            }
            reader.close();
            fis.close();
            return items;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads number|text rows and ignores any further fields; a line without '|' throws, so the
     * whole call returns null.
     */
    public static ArrayList<LessonEntry> loadLessons(Context context, String path) {
        try {
            ArrayList<LessonEntry> items = new ArrayList<>();
            InputStream fis = context.getAssets().open(path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().startsWith("//") && line.trim().length() > 0) {
                    String[] parts = line.split("\\|");
                    int no = Integer.parseInt(parts[0].trim());
                    String lesson = parts[1].trim();
                    items.add(new LessonEntry(no, lesson));
                }
            }
            reader.close();
            fis.close();
            return items;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Takes the number from the third field and the text from the fourth, so each row needs at
     * least four fields; the first two are ignored.
     */
    public static ArrayList<LessonEntry> loadLessonsFromColumns(Context context, String path) {
        try {
            ArrayList<LessonEntry> items = new ArrayList<>();
            InputStream fis = context.getAssets().open(path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().startsWith("//") && line.trim().length() > 0) {
                    String[] parts = line.split("\\|");
                    int no = Integer.parseInt(parts[2].trim());
                    String lesson = parts[3].trim();
                    items.add(new LessonEntry(no, lesson));
                }
            }
            reader.close();
            fis.close();
            return items;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keeps each remaining line whole and trimmed, numbered 0; '|' is not treated as a separator
     * here.
     */
    public static ArrayList<LessonEntry> loadLessonTexts(Context context, String path) {
        try {
            ArrayList<LessonEntry> items = new ArrayList<>();
            InputStream fis = context.getAssets().open(path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().startsWith("//") && line.trim().length() > 0) {
                    items.add(new LessonEntry(0, line.trim()));
                }
            }
            reader.close();
            fis.close();
            return items;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads number|text rows into items whose meaning, example and favorite flag are all empty.
     */
    public static ArrayList<LearningItem> loadItems(Context context, String path) {
        try {
            ArrayList<LearningItem> items = new ArrayList<>();
            InputStream fis = context.getAssets().open(path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().startsWith("//") && line.trim().length() > 0) {
                    String[] parts = line.split("\\|");
                    int no = Integer.parseInt(parts[0].trim());
                    String text = parts[1].trim();

                    items.add(new LearningItem(no, text, "", "", ""));
                }
            }
            reader.close();
            fis.close();
            return items;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rows are number|text|category, with the category stored as meaning. A filter of "*" keeps
     * every row; any other value keeps rows whose category equals it ignoring case, so a null
     * filter keeps none.
     */
    public static ArrayList<LearningItem> loadItemsFiltered(Context context, String path, String filter) {
        try {
            ArrayList<LearningItem> items = new ArrayList<>();
            InputStream fis = context.getAssets().open(path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().startsWith("//") && line.trim().length() > 0) {
                    String[] parts = line.split("\\|");
                    int no = Integer.parseInt(parts[0].trim());
                    String text = parts[1].trim();
                    String category = parts[2].trim();

                    if (!"*".equals(filter)) {
                        if (category.equalsIgnoreCase(filter))
                            items.add(new LearningItem(no, text, category, "", ""));
                    } else
                        items.add(new LearningItem(no, text, category, "", ""));
                }
            }
            reader.close();
            fis.close();
            return items;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rows are number|text|category|year|description, with the category as meaning and the year in
     * summary. The filter is a case-sensitive substring test: "Art" keeps "Art,Music" but not
     * "art". An empty filter keeps every row, while a null filter throws inside contains and the
     * method returns null.
     */
    public static ArrayList<LearningItem> loadItemsWithFilter(Context context, String path, String filter) {
        try {
            ArrayList<LearningItem> items = new ArrayList<>();
            InputStream fis = context.getAssets().open(path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().startsWith("//") && line.trim().length() > 0) {
                    String[] parts = line.split("\\|");
                    int no = Integer.parseInt(parts[0].trim());
                    String text = parts[1].trim();
                    String category = parts[2].trim();
                    String year = parts[3].trim();
                    String description = parts[4].trim();

                    LearningItem item = new LearningItem(no, text, category, "", "");
                    item.description = description;
                    item.summary = year;

                    if (filter != "") {
                        if (category.contains(filter))
                            items.add(item);
                    }
                    else
                        items.add(item);
                }
            }
            reader.close();
            fis.close();
            return items;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rows are title|id|colour, passed to TopicEntry in that order.
     */
    public static ArrayList<TopicEntry> loadTopics(Context context, String path) {
        // As with the other loaders, one malformed row makes the whole call return null rather
        // than skipping that row.
        try {
            ArrayList<TopicEntry> items = new ArrayList<>();
            InputStream fis = context.getAssets().open(path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().startsWith("//") && line.trim().length() > 0) {
                    String[] parts = line.split("\\|");
                    String id = parts[1].trim();
                    String title = parts[0].trim();
                    String color = parts[2].trim();

                    items.add(new TopicEntry(title, id, color));
                }
            }
            reader.close();
            fis.close();
            return items;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * commit writes synchronously and blocks the calling thread until the value is on disk, unlike
     * apply.
     */
    public static void saveSentenceBuildingIndex(Context context, int index) {
        SharedPreferences pref = context.getSharedPreferences("elearning", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("elearning_sentence_building_index", index);
        editor.commit();
    }

    /**
     * Stores the level under the key that getSentenceBuilding reads, in the same "elearning" file.
     */
    public static void saveSentenceBuilding(Context context, int level) {
        SharedPreferences pref = context.getSharedPreferences("elearning", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("elearning_sentence_building", level);
        editor.commit();
    }
}
