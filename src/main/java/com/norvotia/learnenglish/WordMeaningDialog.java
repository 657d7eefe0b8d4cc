/*
 * Shows a title-less dialog that looks up an English word over the network and renders its
 * meanings as HTML. The word comes from the constructor and is looked up as soon as the dialog is
 * created. After that, the search button or the keyboard's Enter or Done action reads the trimmed
 * input field into the same word field and looks it up again. lookupWord posts the word through
 * the shared App request queue. The content view then shows a loading, result, not-found or error
 * text.
 */
package com.norvotia.learnenglish;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.norvotia.learnenglish.database.AppUtils;

public class WordMeaningDialog extends Dialog implements View.OnClickListener{
	private TextView contentView;
    private EditText searchInput;
	private ImageButton searchButton;
    public Button closeButton;
    /**
     * Shared between the input field and the request: getParams reads it only when Volley builds
     * the request body.
     */
    private String word;
    public Context context;
	
    public WordMeaningDialog(Context context, String word) {
        super(context);
        this.context = context;
        this.word = word;
    }

	@Override
    public void onBackPressed() {
        this.dismiss();
    }

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

            case R.id.cmdClose:
                dismiss();
                break;
            case R.id.imgSearch:
                // Reads the field again, so any edits made after opening are what gets looked up.
                // Blank input shows EMPTY instead of sending a request.
                word = searchInput.getText().toString().trim();
                if(word.length() > 0)  lookupWord();
                else contentView.setText("EMPTY");

            default:
                break;
        }
	}
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.activity_wordmeaning);
        contentView = findViewById(R.id.txtContent);
        searchInput = findViewById(R.id.txtHeader);
        searchButton = findViewById(R.id.imgSearch);
        // Prefills the input with the constructor's word, so the shown text matches the first
        // lookup.
        searchInput.setText(word);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Runs the lookup on a hardware Enter key (once, when it goes down) or the IME Done
                // action. Returning false lets the default editor handling still run.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    word = searchInput.getText().toString().trim();
                    if(word.length() > 0)  lookupWord();
                    else contentView.setText("EMPTY");
                }
                return false;
            }
        });

		closeButton = findViewById(R.id.cmdClose);

        closeButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        // Looks up the starting word immediately unless it is blank.
        if(word.trim().length() > 0) lookupWord();

    }
	

    /**
     * Posts the word and, on success, parses three JSON arrays whose elements each carry a row
     * string that is itself JSON. For every meaning it gathers the synonyms and samples that share
     * the meaning's synsetid. It then appends one HTML block: part of speech, definition, and then
     * synonyms and examples when any were found.
     */
    private void lookupWord(){
        try
        {
        	// Placeholder text until one of the callbacks replaces it.
        	contentView.setText("LOADING...");

            StringRequest postRequest = new StringRequest(Request.Method.POST, AppUtils.americanEnglishWordUrl,
                new Response.Listener<String>() {
					@Override
					public void onResponse(String jsonResponse) {
						

						String row;
                        try {
                            String result = "";
                            JSONObject jsonObject = new JSONObject(jsonResponse);
                            JSONArray meaningsArray = jsonObject.getJSONArray("meanings");
                            JSONArray sampleArray = jsonObject.getJSONArray("samples");
                            JSONArray synonymsArray = jsonObject.getJSONArray("synonyms");

                            String posId = "";
                            String sampleId = "";
                            String pos = "";
                            String definition = "";
                            String sense = "";
                            String sample = "";
                            String synonyms = "";


                            boolean hasSynonyms = false;
                            boolean hasExamples = false;

                            // An empty meanings array means the word is unknown and yields NOT
                            // FOUND. The synonym and sample arrays are scanned in full again for
                            // each meaning.
                            if(meaningsArray.length()> 0 ) {
                                for (int i = 0; i < meaningsArray.length(); i++) {

                                    row = meaningsArray.getJSONObject(i).getString("row");
                                    JSONObject meaning = new JSONObject(row);

                                    pos = meaning.getString("pos");
                                    definition = meaning.getString("definition");

                                    posId = meaning.getString("synsetid").trim();

                                    synonyms = "-<b>Synonyms</b>: ";
                                    // Reset for each meaning so the previous meaning's synonyms do
                                    // not carry into this block.
                                    hasSynonyms = false;
                                    for (int j = 0; j < synonymsArray.length(); j++) {

                                        row = synonymsArray.getJSONObject(j).getString("row");
                                        JSONObject synonym = new JSONObject(row);
                                        // Keeps the sense key text before the first '%'. For
                                        // example, give_up%2 gives give_up, shown as give up.
                                        // Entries equal to the searched word, compared
                                        // case-insensitively with underscores as spaces, are
                                        // skipped.
                                        sense = synonym.getString("sensekey").substring(0, synonym.getString("sensekey").indexOf("%")).trim();
                                        if(synonym.getString("synsetid").trim().equalsIgnoreCase(posId) && !sense.replace("_", " ").equalsIgnoreCase(word)){

                                            synonyms = synonyms + sense.replace("_", " " ) + ", ";
                                            hasSynonyms = true;
                                        }

                                    }
                                    // Drops the trailing separator: 'quit, stop, ' trims to 'quit,
                                    // stop,' and then loses the comma.
                                    synonyms = synonyms.trim();
                                    if(synonyms.endsWith(","))
                                    {
                                        synonyms = synonyms.substring(0, synonyms.length() - 1);
                                    }


                                    sample = "-<b>Examples</b>:<br>";
                                    hasExamples = false;

                                    for (int j = 0; j < sampleArray.length(); j++) {

                                        row = sampleArray.getJSONObject(j).getString("row");
                                        JSONObject json = new JSONObject(row);
                                        sampleId = json.getString("synsetid").trim();
                                        if(sampleId.equalsIgnoreCase(posId)){
                                            hasExamples = true;
                                            // Each sample with a matching synsetid becomes an
                                            // indented line, capitalized by AppUtils.capitalize.
                                            sample = sample + "&nbsp&nbsp;+&nbsp;" + AppUtils.capitalize(json.getString("sample")) + "<br>";
                                        }
                                    }


                                    // Each meaning adds a coloured part-of-speech heading and the
                                    // definition. Synonyms appear only if at least one matched.
                                    result = result + "<b><font color='Blue'>" + " &bull; " + expandPartOfSpeech(pos) + "</font></b><br>";
                                    result = result + "-" + definition + "<br>";
                                    if (hasSynonyms)
                                        result = result + "<font color='#ad4427'>" + synonyms + "</font>" + "<br>";

                                    // Without examples, a blank line still separates this meaning
                                    // from the next.
                                    if (hasExamples)
                                        result = result + "<font color='#157315'>" + sample + "</font>" + "<br>";
                                    else
                                        result = result + "<br>";

                                }


                            }
                            else
                                result = "&nbsp;<b>NOT FOUND</b>";


                            // Html.fromHtml turns the bold, font colour and entity markup into
                            // styled text.
                            contentView.setText(Html.fromHtml(result));

                        } catch (JSONException e) {
                            // A missing key or malformed row JSON anywhere replaces the whole
                            // result with SERVER ERROR, even if earlier meanings parsed.
                            contentView.setText("SERVER ERROR");

                        }
					}

	    		}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Shown for any Volley failure, such as no connection or an error status.
						contentView.setText("Network Error");
					}
				}
            ) {

				
				@Override
		        protected Map<String, String> getParams()
		        {
		            Map<String, String>  params = new HashMap<String, String>();
		            // Sent lowercased and trimmed as the form field w.
		            params.put("w", word.trim().toLowerCase());
		            return params;
		        }
		 
				
            };
            
          //add request to queue for execution
            App.getInstance().addToRequestQueue(postRequest, "get_definition");
	        
        }
        catch (Exception ex)
        {
        	// Covers only building and queueing the request; the callbacks run later, outside this
        	// block.
        	contentView.setText("Network Error");
        }
    }


    /**
     * Maps single-letter part-of-speech codes to short words after trimming and lowercasing. Both
     * s and a map to adj. Unknown codes come back lowercased, for example ' X ' gives x.
     */
    private String expandPartOfSpeech(String pos){
        String result = pos.trim().toLowerCase();

        if(result.equalsIgnoreCase("n"))
            result = "noun";
        else if(result.equalsIgnoreCase("v"))
            result = "verb";
        else if(result.equalsIgnoreCase("s") || result.equalsIgnoreCase("a"))
            result = "adj";
        else if(result.equalsIgnoreCase("r"))
            result = "adv";

        return result;
    }

}
