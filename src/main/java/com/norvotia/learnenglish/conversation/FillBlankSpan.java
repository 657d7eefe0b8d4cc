/*
 * A ClickableWordSpan over one quiz blank. A tap opens a dialog for the answer, which is then
 * written into the TextView in place of the blank. The typed text becomes the span's label, which
 * gradeQuiz compares to definition.answer, and fitLength pads or cuts it to the span's length so
 * the blank's start and end still fit.
 */
package com.norvotia.learnenglish.conversation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.entities.BlankRange;
import com.norvotia.learnenglish.entities.ClickableWordSpan;

class FillBlankSpan extends ClickableWordSpan {
	final ConversationFragment fragment;
	
	FillBlankSpan(ConversationFragment f, BlankRange definition, 
			String label, int length)
	{
		super(definition, label, length);
		fragment = f;
    }
	
	@Override
    public void onClick(final View view)
    {
		// Taps do nothing once definition.answered is true.
		if (this.definition.answered)
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(fragment.activity, R.style.MyAlertDialogStyle);
	    builder.setTitle("Fill in the blank");
	    final EditText text = new EditText(fragment.activity);
	    text.setInputType(InputType.TYPE_CLASS_TEXT);
	    text.setTextColor(Color.WHITE);
	    builder.setView(text);
	    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    	
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
    			String s = text.getText().toString().trim();
    			// An empty or blank entry leaves the blank and its label unchanged.
    			if(s.length() > 0)
    			{
    				label = s;
    				SpannableStringBuilder b = new SpannableStringBuilder(((TextView)view).getText());
    				String filled = fragment.fitLength(s, position);
    		        // The filled text is fitLength'd to position characters and replaces the
    		        // definition's stored range in the view's text.
    		        b = b.replace(definition.start, definition.end, filled);
    				((TextView)view).setText(b, BufferType.SPANNABLE);
    			}
	        }
	    });
	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.cancel();
	        }
	    });
	    builder.show();
    }
}
