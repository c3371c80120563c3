package no.ob.common.edit;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListAdapter;

/**
 * The edit field of ComboBox. Each change of text, typed or picked, is told to the
 * ITextChangeListener with the text's position in the adapter (-1 when none). A strict field keeps
 * only an adapter item as its text: anything else is cleared when the field is validated, as on
 * focus loss.
 */
public class ObEdBox extends AutoCompleteTextView {
	private ITextChangeListener mListener = null;
	private boolean mStrict = false;
	private boolean mPicking = false;
	private boolean mManual = false;

	public ObEdBox(Context context) {
		super(context);
		addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				mManual = !mPicking;
				if (mListener != null) {
					int pos = position(s);
					mListener.onTextChanged(ObEdBox.this, getAdapter(), s, pos, pos);
				}
			}
		});
		setValidator(new Validator() {
			public boolean isValid(CharSequence text) {
				return !mStrict || position(text) >= 0;
			}

			public CharSequence fixText(CharSequence invalidText) {
				return "";
			}
		});
	}

	public void setListHeight(int h) {
		setDropDownHeight(h);
	}

	public <T extends ListAdapter & Filterable> void setAdapter(T adapter, boolean strict) {
		mStrict = strict;
		setAdapter(adapter);
	}

	public void setTextChangeListener(ITextChangeListener l) {
		mListener = l;
	}

	/**
	 * A picked item replaces the text; the change is then not manual.
	 */
	@Override
	protected void replaceText(CharSequence text) {
		mPicking = true;
		super.replaceText(text);
		mPicking = false;
	}

	/**
	 * True when the text was last typed rather than picked from the list.
	 */
	public boolean isManual() {
		return mManual;
	}

	private int position(CharSequence text) {
		ListAdapter adapter = getAdapter();
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				if (convertSelectionToString(adapter.getItem(i)).toString().contentEquals(text))
					return i;
			}
		}
		return -1;
	}
}
