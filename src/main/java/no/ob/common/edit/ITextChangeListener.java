/*
 * Callback pair reporting a text change with adapter, position and id, or nothing selected.
 */
package no.ob.common.edit;

import android.view.View;
import android.widget.Adapter;

public interface ITextChangeListener {
	void onTextChanged(View view, Adapter adapter, CharSequence s, int position,
			long id);

	void onNothingSelected();
}
