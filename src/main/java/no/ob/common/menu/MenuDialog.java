/*
 * A dialog whose item views, wired by handle(), pass a tap to the owning activity's selected() and
 * then close; the activity is cast to MenuSelect on each click.
 */
package no.ob.common.menu;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

public class MenuDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {
	private Activity mActivity;
    
    public MenuDialog(Activity activity) {
         super(activity);
         mActivity = activity;
    }
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState); 
         // Anchors the window at the top-left corner instead of the default centered position.
         getWindow().getAttributes().gravity = android.view.Gravity.LEFT|android.view.Gravity.TOP;
         setOnCancelListener(this);
    }
    
    /**
     * The id must name an ItemView in the dialog's content.
     */
    public ItemView handle(int id) {
    	ItemView view = (ItemView) findViewById(id);
    	view.setOnClickListener(this);
    	return view;
    }

	@Override
	public void onClick(final View view) {
		mActivity.runOnUiThread(new Runnable() { 
			public void run() { 
				((MenuSelect)mActivity).selected((ItemView)view); 
			} 
		});
		dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dismiss();
	}

}
