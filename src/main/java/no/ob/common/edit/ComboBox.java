/*
 * Lays out a single-line ObEdBox text field beside a down-arrow ImageButton in a horizontal row,
 * with the button calling the field's showDropDown. Nearly every public method forwards straight
 * to that field. Suggestions come either from an ArrayAdapter or from one column of a Cursor. The
 * "selected item" is simply the field's current text.
 */
package no.ob.common.edit;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class ComboBox extends LinearLayout {
	private ObEdBox mText;

	public ComboBox(Context context) {
		super(context);
		createChildControls(context);
	}

	public ComboBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		createChildControls(context);
	}

	/**
	 * Both constructors call this. The text field gets layout weight 1 so it takes all spare
	 * width, while the button keeps its natural width.
	 */
	private void createChildControls(Context context) {
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		mText = new ObEdBox(context);
		mText.setSingleLine();

		addView(mText, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
		ImageButton b = new ImageButton(context);
		b.setImageResource(android.R.drawable.arrow_down_float);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mText.showDropDown();
			}
		});
		addView(b, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
	}

	public void setTextColor(int c) {
		mText.setTextColor(c);
	}

	public void setInputType(int t) {
		mText.setInputType(t);
	}

	public void setImeOptions(int it) {
		mText.setImeOptions(it);
	}

	public void setOnEditorActionListener(TextView.OnEditorActionListener al) {
		mText.setOnEditorActionListener(al);
	}

	public void setListHeight(int h) {
		mText.setListHeight(h);
	}

	/**
	 * Shows column field in android.R.id.text1 of each drop-down row, and
	 * setStringConversionColumn makes a picked row turn into that column's text. The six-argument
	 * constructor needs API 11. field must exist in c, because getColumnIndex returns -1
	 * otherwise. The adapter is always passed with strict set to true.
	 */
	@TargetApi(11)
	public void setSuggestionSource(Cursor c, String field) {
		String[] from = { field };
		int[] to = { android.R.id.text1 };
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getContext(),
				android.R.layout.simple_spinner_dropdown_item, c, from, to, 0);
		adapter.setStringConversionColumn(c.getColumnIndex(field));
		mText.setAdapter(adapter, true);
	}

	public void setText(String text) {
		mText.setText(text);
	}

	public void setAdapter(ArrayAdapter<?> adapter, boolean strict) {
		mText.setAdapter(adapter, strict);
	}

	/**
	 * Returns whatever text the field holds, typed or picked, not an adapter item.
	 */
	public String getSelectedItem() {
		return mText.getText().toString();
	}

	public void setTextChangeListener(ITextChangeListener l) {
		mText.setTextChangeListener(l);
	}

	/**
	 * Copies the adapter's item at pos into the field as text. A null adapter or an out-of-range
	 * pos throws inside the try and is ignored, leaving the text unchanged.
	 */
	public void setSelection(int pos) {
		ListAdapter l = mText.getAdapter();
		try {
			String str = l.getItem(pos).toString();
			mText.replaceText(str);
		} catch (Exception e) {

		}
	}

	public boolean isTexted() {
		return mText.isManual();
	}

}
