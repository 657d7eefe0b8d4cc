/*
 * Opens the word dialog from the verb screen and checks how it renders the word data the content
 * server returns. openFromVerb walks from Home to the Irregular Verbs list, opens its first verb,
 * taps one of two buttons and returns the dialog that the tap showed. content then waits until the
 * 'LOADING...' text is replaced. The definition button fills the header with the verb, while the
 * dictionary button opens the dialog empty for typing. The network test points the HTTP proxy port
 * at a port just released, so lookups fail until the old value is put back.
 */
package com.norvotia.learnenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvotia.learnenglish.conversation.VerbDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

/** The dictionary dialog as the verb screen opens it, against the content server's word data. */
@RunWith(RobolectricTestRunner.class)
public class WordMeaningDialogTest {
    private final AppHost host = new AppHost();

    /** Home, Irregular Verbs, the first verb ("go"), then the given button of its screen. */
    private Dialog openFromVerb(int button) {
        host.tap(R.id.relIV);
        ListView verbs = host.view(R.id.lstList);
        // Row 0 is 'go', as the header check confirms; idle lets the fragment transaction finish
        // before the screen class is checked.
        verbs.performItemClick(verbs.getChildAt(0), 0, 0);
        AppHost.idle();
        assertSame(VerbDetailFragment.class, host.screen().getClass());
        host.tap(button);
        // The latest dialog has to be the one this tap showed, so nothing else may open a dialog
        // between the tap and this call.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertSame(WordMeaningDialog.class, dialog.getClass());
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String content(Dialog dialog) {
        TextView content = dialog.findViewById(R.id.txtContent);
        // Waits until the lookup replaces the loading text, so the result is read only after the
        // request has finished.
        AppHost.waitFor(() -> !content.getText().toString().equals("LOADING..."));
        return content.getText().toString();
    }

    @Test
    public void definitionButtonShowsTheVerbsMeaningsSynonymsAndExamples() {
        Dialog dialog = openFromVerb(R.id.cmdDefinition);
        assertEquals("go", ((EditText) dialog.findViewById(R.id.txtHeader)).getText().toString());
        String text = content(dialog);
        // Each sense is a bullet line with the part of speech, then '-' lines for definition,
        // synonyms and examples. Examples are indented by two non-breaking spaces and '+', a blank
        // line separates senses, and trim drops trailing whitespace.
        assertEquals("\u2022 verb\n-to travel from one place to another\n-Synonyms: move\n-Examples:\n"
                + "\u00a0\u00a0+\u00a0We go to school by bus\n\n"
                + "\u2022 verb\n-to change into another state\n-Synonyms: become\n-Examples:\n"
                + "\u00a0\u00a0+\u00a0The milk went bad", text.trim());
        dialog.findViewById(R.id.cmdClose).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void typedWordsAreLookedUpBySearchDoneAndEnter() {
        Dialog dialog = openFromVerb(R.id.imgDict);
        EditText input = dialog.findViewById(R.id.txtHeader);
        TextView content = dialog.findViewById(R.id.txtContent);
        // Opened from the dictionary button, the content starts empty.
        assertEquals("", content.getText().toString());

        dialog.findViewById(R.id.imgSearch).performClick();
        // An empty or blank query shows 'EMPTY' at once, with no loading state, from both the
        // search icon and the Done action.
        assertEquals("EMPTY", content.getText().toString());
        input.setText("   ");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("EMPTY", content.getText().toString());

        input.setText("zzzz");
        dialog.findViewById(R.id.imgSearch).performClick();
        // A real query shows 'LOADING...' at once; an unknown word then gives 'NOT FOUND' after a
        // non-breaking space.
        assertEquals("LOADING...", content.getText().toString());
        assertEquals("\u00a0NOT FOUND", content(dialog));

        // a word of two words is left out of its own synonyms
        input.setText(" Look up ");
        // The surrounding spaces and the capital in ' Look up ' still find the entry.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        String text = content(dialog);
        assertTrue(text, text.startsWith("\u2022 verb\n-to search for a word or a fact\n-Synonyms: search\n"));

        input.setText("later");
        // A full Enter press, down then up, submits like the Done action.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        text = content(dialog);
        assertTrue(text, text.startsWith("\u2022 adv\n-at a time after now\n-Synonyms: afterwards\n"));
        // Several examples are joined by a newline and the same two-space indent.
        assertTrue(text, text.contains("+\u00a0See you later\n\u00a0\u00a0+\u00a0I will call you later"));

        input.setText("significant");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(content(dialog).startsWith("\u2022 adj\n"));
    }

    @Test
    public void anUnreachableServerShowsNetworkError() throws Exception {
        Dialog dialog = openFromVerb(R.id.imgDict);
        EditText input = dialog.findViewById(R.id.txtHeader);
        // The old proxy port is saved so the finally block can restore it, and the retry below
        // only succeeds once it is restored.
        String port = System.getProperty("http.proxyPort");
        // Port 0 binds a free port, and closing the socket at once leaves nothing listening there,
        // so requests through it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }
        try {
            input.setText("water");
            dialog.findViewById(R.id.imgSearch).performClick();
            assertEquals("Network Error", content(dialog));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // The same query retried afterwards loads the noun entry, so the error does not stick.
        dialog.findViewById(R.id.imgSearch).performClick();
        assertTrue(content(dialog).startsWith("\u2022 noun\n-the clear liquid in rivers, lakes and rain\n"));
    }
}
