/*
 * A row view that shows a check mark in its first child and a title in its last; rows linked by
 * group() act like radio items, where select() checks only the row whose id matches this one.
 */
package no.ob.common.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.ob.common.R;

public class ItemView extends LinearLayout {
	private ItemView mGroup[];

	public ItemView(Context context) {
		super(context);
	}

	public ItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
    public ItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    @SuppressLint("NewApi")
    public ItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Needs group() first. Each member is checked exactly when its id equals this view's id, so
     * members sharing an id are checked together.
     */
    public void select() {
		for (int i = 0; i < mGroup.length; i++) {
			ItemView item = mGroup[i];
			item.setChecked(item.getId() == getId());
		}
	}

	public void setChecked(boolean checked) {
		View view = getChildAt(0);
		if (view instanceof ImageView) {
			ImageView image = (ImageView) view;
			if (checked)
				image.setImageResource(R.drawable.ok);
			else
				image.setImageResource(android.R.color.transparent);
		}
	}

	public void group(ItemView... view) {
		mGroup = view;
	}

	/**
	 * Assumes the last child is a TextView, or the cast throws.
	 */
	public void setTitle(String title) {
		int cnt = getChildCount();
		TextView child = (TextView) getChildAt(cnt-1);
		child.setText(title);
	}
}
