/*
 * Lets the user pick, join, edit or leave a location-sharing group kept in a remote database, and
 * returns the chosen group and user name to the caller. onResume reads the saved group and user
 * name from shared preferences, starts ListTask to load the members and fills the group combo box
 * from MapAgent. onPause writes both values back. OK dispatches on the radio group to JoinTask,
 * EditTask or LeaveTask. Each task runs its database calls off the UI thread, then refreshes the
 * combo box and member list and resets the radio choice to join.
 */
package no.ob.map;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.sql.Timestamp;
import java.util.ArrayList;

import no.ob.common.edit.ComboBox;
import no.ob.common.edit.ITextChangeListener;
import no.ob.common.net.FusionDb;
import no.ob.common.net.GoogleResultSet;
import no.ob.common.util.ObUtils;
import no.ob.common.widget.HelpActivity;

public class GroupActivity extends Activity implements ITextChangeListener {

    public static final String GROUPNAME = "groupname";
    public static final String GROUP = "group";
    public static final String ME = "me";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
	/**
	 * Separates the display name from the device identity appended by setMe; getMe cuts the stored
	 * name at the last occurrence of it.
	 */
	private static final String ME_DELIMITER = "__";
	/**
	 * Values of mEditAction, which is also used as the index of the checked item in the edit
	 * submenu, so their order must match that submenu.
	 */
	private static final int REMOVE_ACTION = 0;
	private static final int BANNED_ACTION = 1;
	/**
	 * Return codes of joinGroup, editGroup and leaveGroup; joinGroup returns 0 instead when the
	 * group is unchanged.
	 */
	private static final int EDIT = 2;
	private static final int LEAVE = 3;
	private static final int JOIN = 1;
    private static final String PUBLIC_GROUP = "public";
    
    private FusionDb mDb;
	private ListView mMembers;
	private ComboBox mGroupCombo;
	private RadioGroup mRadioGroup;
	private MapAgent mAgent;
	/**
	 * Location snapshot taken in onStart; JoinTask stores it with the member row, or 0,0 when it
	 * is null.
	 */
	public Location mLocation;
	
	/**
	 * mMe holds the full stored name with its identity suffix; mGroupName is the group the
	 * activity works on and is what the result intent and preferences carry.
	 */
	private String mMe, mGroupName = PUBLIC_GROUP;
	private int mEditAction;
	/**
	 * True after onCreate and after a join, false after a successful leave; returned to the caller
	 * under GROUP.
	 */
	private boolean mGroup;
    

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group);
		
		mGroup = true;
		
        mAgent = MapAgent.getInstance(this);
		mGroupCombo = (ComboBox)findViewById(R.id.group);
		mGroupCombo.setTextChangeListener(this);
		
        mGroupCombo.setImeOptions(EditorInfo.IME_ACTION_DONE);
        
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // 250 dp converted to pixels, e.g. 500 px on a screen with density 2.0.
        mGroupCombo.setListHeight((int)(250 * metrics.density));
		
        mMembers = (ListView)findViewById(R.id.members);
		
		mRadioGroup = (RadioGroup)findViewById(R.id.ctrl);
		
        mDb = new FusionDb("http://groups.example");
        
        setUtf8();
	}
	
	/**
	 * Sends the character set command once on a separate thread so the network call stays off the
	 * UI thread; any failure is swallowed.
	 */
	private void setUtf8() {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
		        try {
					mDb.exec("SET NAMES utf8");
		        } catch (Exception e) {
		        }
			}
		}).start();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// With no known location the activity only warns; joining then records 0,0.
		mLocation = ObMap.getLocation();
		if (mLocation == null)
			Toast.makeText(this, "Location must be recorded to inform your friends", Toast.LENGTH_LONG).show();

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		mGroupName = preferences.getString(GROUPNAME, PUBLIC_GROUP);
		mMe = preferences.getString(ME, "");

		// ListTask runs asynchronously, so the combo box is filled first on the UI thread and the
		// member list arrives later.
		setListAdapter();
		setGroupAdapter();
		// A stored name under three visible characters, including the empty default, forces the
		// name dialog, which closes only once a name is accepted or by leaving the activity.
		if (getMe(mMe).length() < 3 && !isFinishing())
			meDialog("");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(this).edit();
		preferences.putString(GROUPNAME, mGroupName);
		preferences.putString(ME, mMe);

		preferences.commit();
	}
	
	@Override
	public void onTextChanged(View container, Adapter adapter, CharSequence text, int position, long id) {

		// Only a real row of the combo's list updates control enabling; a position outside the
		// list leaves the controls as they are.
		if (position >= 0 && position < adapter.getCount())
			checkControlEnable((String)adapter.getItem(position));
	}

	@Override
	public void onNothingSelected() {    	
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.group_menu, menu);
		// Expects the second top-level item to hold the edit-mode submenu, with its items in
		// REMOVE_ACTION, BANNED_ACTION order.
		MenuItem sb = menu.getItem(1);
        SubMenu sm = sb.getSubMenu();
        sm.getItem(mEditAction).setChecked(true);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	boolean handled = true;
    	if (item.getItemId() == R.id.newname)
    	    meDialog(getMe(mMe));
    	else if (item.getItemId() == R.id.remove) {
    		mEditAction = REMOVE_ACTION;
    		item.setChecked(true);
    	} else if (item.getItemId() == R.id.banned) {
    		mEditAction = BANNED_ACTION;
    		item.setChecked(true);
    	} else if (item.getItemId() == R.id.invite) {
    		// A group name needs at least three characters before an invitation can be shared.
    		if (mGroupName.length() >= 3)
    			invite();
    		else
    			Toast.makeText(this, "You must define a group before sending the invitation!", Toast.LENGTH_LONG).show();
    	} else if (item.getItemId() == R.id.about) {
    		HelpActivity.showHelp(this, R.string.AboutPg);
    	} else if (item.getItemId() == R.id.help) {
    		HelpActivity.showHelp(this, R.string.HelpPg);
    	} else if (item.getItemId() == R.id.quit) {
    		// Quit behaves like pressing OK, so the current combo selection is still joined,
    		// edited or left.
    		onOk(null);
    	} else
    		handled = false;

    	return handled;
    }

	private void invite() {
		// Builds an email-type share intent whose body is the Invite string formatted with the
		// group name, and shows it through a chooser titled with ShareUsing.
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("message/rfc822");
		String format = getResources().getString(R.string.Invite);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, String.format(format, mGroupName));
		format = getResources().getString(R.string.InviteSubj);
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Join me on ObMap group '" + mGroupName + "'.");
		format = getResources().getString(R.string.ShareUsing);
		sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(sharingIntent, format));
	}
    
	/**
	 * Returns the current values with RESULT_CANCELED; exit sends the same extras with RESULT_OK.
	 */
	public void onCancel(View b) {

		Intent ret = new Intent();
		ret.putExtra(ME, mMe);
		ret.putExtra(GROUP, mGroup);
		ret.putExtra(GROUPNAME, mGroupName);
		setResult(RESULT_CANCELED, ret);
		finish();
	}
	
	public void onOk(View b) {

		String groupName = mGroupCombo.getSelectedItem();
		// Strips - + . ^ : , and ' from the name. If anything was removed, e.g. "my.group" becomes
		// "mygroup", the corrected text is put back and nothing else happens, so the user must
		// press OK again.
		String corrected = groupName.replaceAll("[-+.^:,']","");
		if (corrected.length() != groupName.length())
		{
			Toast.makeText(this, "Group name is corrected", Toast.LENGTH_LONG).show();
			mGroupCombo.setText(corrected);
		}
		else if (mRadioGroup.getCheckedRadioButtonId() == R.id.leave) {
			leaveGroup(groupName);
		} else if (mRadioGroup.getCheckedRadioButtonId() == R.id.edit) {
			editGroup(groupName);
		} else {		// join
			joinGroup(groupName);
		}
	}

	protected int joinGroup(String groupName) {

		int ret;
		// Choosing the current group just closes with RESULT_OK. A different name is stored in
		// mGroupName before JoinTask starts, because the task reads that field.
		if (groupName.equals(mGroupName)) {		// Not changed
			exit();
			ret = 0;
		} else {			// joining another
			mGroupName = groupName;
			new JoinTask().execute((Void[])null);
			ret = JOIN;
		}
		return ret;
	}

	protected int editGroup(String groupName) {

        // Unchecked rows are the members to remove. They leave the list at once, and their names
        // go to EditTask, which deletes them from the group named by mGroupName.
        ArrayList<String> array = new ArrayList<String>();
        @SuppressWarnings("unchecked")
		CheckRowAdapter<CheckRow> adapter = (CheckRowAdapter<CheckRow>)mMembers.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
        	CheckRow item = adapter.getItem(i);
        	if (!item.mState) {
        		array.add(item.mName);
        		adapter.remove(item);
        		i--;	// the next row has moved into this position
        	}
        }
        adapter.notifyDataSetChanged();
        
        new EditTask().execute(array.toArray(new String[array.size()]));
        return EDIT;
	}

	protected int leaveGroup(String groupName) {

        new LeaveTask().execute(groupName);
		return LEAVE;
	}

	private void checkControlEnable(String group) {
		
        // A status of 100 or more enables the edit choice and the member check boxes; a lower
        // status disables both.
        int pub = mAgent.getGroupStatus(group);
        RadioButton editBtn = (RadioButton)findViewById(R.id.edit);
        editBtn.setEnabled(pub >= 100);
        @SuppressWarnings("unchecked")
		CheckRowAdapter<CheckRow> adapter = (CheckRowAdapter<CheckRow>)mMembers.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
        	CheckRow item = adapter.getItem(i);
        	item.enable(pub >= 100);
        }
        adapter.notifyDataSetChanged();
	}

	private void setListAdapter() {
        
        // Loads the members of mGroupName in a ListTask; the new adapter is set when the task
        // finishes.
        new ListTask().execute(mGroupName);
	}

	private void setGroupAdapter() {

		ArrayAdapter<String> groupAd = mAgent.fillGroup(this);
        mGroupCombo.setAdapter(groupAd, false);
        // A saved group missing from the agent's list gives -1, which clears mGroupName and is
        // passed on as the selection.
        int pos = groupAd.getPosition(mGroupName);
        if (pos < 0)
        	mGroupName = "";
        mGroupCombo.setSelection(pos);
        mGroupCombo.postInvalidate();
	}

    private void meDialog(final String text) {
        
        // The dialog is not cancelable, so only its two buttons close it.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.editdlg);
        dialog.setTitle(R.string.MyName);
        EditText edit = (EditText)dialog.findViewById(R.id.edit);
        edit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Text under three characters means no name exists yet: the field shows a hint, and Cancel
        // then leaves the activity through exit instead of just closing the dialog.
        if (text.length() < 3)
        	edit.setHint(R.string.Name);
        else
        	edit.setText(text);
        dialog.setCancelable(false);

        ImageButton okBtn = (ImageButton)dialog.findViewById(R.id.ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                EditText edit = (EditText)dialog.findViewById(R.id.edit);
        		String typed = edit.getText().toString(); 
        		// Uses the same stripping as onOk. A name is accepted only when it has at least
        		// three characters and nothing was stripped: "a.b" becomes "ab" and is rejected as
        		// too short, while "a.bc" is shown as "abc" and needs a second OK.
        		String corrected = typed.replaceAll("[-+.^:,']","");
        		if (corrected.length() >= 3)
        		{
        			if (typed.length() != corrected.length()) {
        				edit.setText(corrected);
        				Toast.makeText(GroupActivity.this, "Name is corrected", Toast.LENGTH_LONG).show();
        			} else {
        				mMe = setMe(corrected);
        				dialog.dismiss();
        			}
        		}
                else
                    Toast.makeText(GroupActivity.this, "Name is too short", Toast.LENGTH_LONG).show();
            }
        });
        ImageButton cancelBtn = (ImageButton)dialog.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (text.length() < 3)
                    exit();
                else
                    dialog.dismiss();
            }
        });
        dialog.show();
    }
	
	protected String setMe(String v) {

		// e.g. the name "walker" becomes "walker__" followed by the identity from
		// ObUtils.getIdentity.
		return v + ME_DELIMITER + ObUtils.getIdentity(this);
	}
	
	/**
	 * e.g. "walker__x1" gives "walker". With no delimiter, or one at index 0, the string comes
	 * back unchanged, so an empty stored name stays empty.
	 */
	public static String getMe(String me) {

		int idx = me.lastIndexOf(ME_DELIMITER);
		if (idx > 0)
			me = me.substring(0, idx);
		
		return me;
	}
	
	private void exit() {

		Intent ret = new Intent();
		ret.putExtra(ME, mMe);
		ret.putExtra(GROUP, mGroup);
		ret.putExtra(GROUPNAME, mGroupName);
		setResult(RESULT_OK, ret);
		finish();
	}
    		    
	/**
	 * One member row of the list. mState follows the row's check box through onCheckedChanged, and
	 * editGroup removes rows whose state is false; mEnabled is set by checkControlEnable.
	 */
	public class CheckRow implements CompoundButton.OnCheckedChangeListener {
		
		private boolean mEnabled = false;
		private double mLat, mLng;
		private Timestamp mDate;
		private String mName;
		private boolean mState;
		
		
		public CheckRow(String name, double lat, double lng, boolean state, Timestamp date) {
			mLat = lat;
			mLng = lng;
			mDate = date;
			mName = name;
			// The initial state comes from ListTask, which passes true when the group's status
			// column is below 20.
			mState = state;
		}

		public void enable(boolean enabled) {
			mEnabled = enabled;
		}

		public boolean getState() {
			return mState;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			mState = isChecked;
		}
		
		public String getDisplay() {
			// Prints four decimals each, e.g. "(59.9139, 10.7522)", followed by the locale date of
			// the last update.
			return String.format("(%1.4f, %1.4f) %s", mLat, mLng, mDate.toLocaleString());
		}
		
		public String getName() {
			// Shows the name without its identity suffix.
			return getMe(mName);
		}
		
		public boolean getEnabled() {
			return mEnabled;
		}
	}

	class EditTask extends AsyncTask<String, Void, String>
	{
        /**
         * Each task owns its progress dialog, which is shown in onPreExecute and dismissed in
         * onPostExecute.
         */
        ProgressDialog mDialog = new ProgressDialog(GroupActivity.this);

        @Override
        protected void onPreExecute() {

            mDialog.setTitle(R.string.Imports);
            mDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

        	// Deletes each name separately; a failed delete is ignored and the loop goes on with
        	// the next name.
        	for (String name: params) {
		        try {
					mDb.exec("delete from friends where grp=? and friend=?", mGroupName, name);
		        } catch (Exception e) {
		        }
        	}
        	
        	return null;
        }

        @Override
        protected void onPostExecute(String result) {

            mDialog.dismiss();
			// Refreshes the combo box and list from the current state and resets the radio choice
			// to join, as every task does at the end.
			setGroupAdapter();
			setListAdapter();
			mRadioGroup.check(R.id.join);
        }
	}

	class JoinTask extends AsyncTask<Void, Void, String>
	{
        ProgressDialog mDialog = new ProgressDialog(GroupActivity.this);

        @Override
        protected void onPreExecute() {
        	
            mDialog.setTitle(R.string.Imports);
            mDialog.show();
        }

		@Override
		protected String doInBackground(Void... params) {
	    	
			int pub = 0;
			boolean owner;
			try {
				owner = false;
				// Looks up the group. If it exists, the user is owner only when the owner column
				// equals mMe, and pub takes the stored status; otherwise the group is created with
				// status 1 and this user as owner.
				GoogleResultSet rs = mDb.query("select name, owner, pub from grp where name=?", mGroupName);
				if (rs.next())
				{
					if (rs.getString(1).equals(mMe))
						owner = true;
					pub = rs.getInt(2);
				} else {
					owner = true;
					mDb.exec("insert into grp (name, owner, pub, dt) values (?,?,1," + FusionDb.now() + ")", mGroupName, mMe);
				}
				rs.close();
				
				// Without a known location the member row is stored at 0,0.
				double lat = 0, lng = 0;
				if (mLocation != null) {
					lat = mLocation.getLatitude();
					lng = mLocation.getLongitude();
				}
				mDb.exec("replace into friends (grp, friend, lat, lng, date) values (?,?," + lat + "," + lng + "," + FusionDb.now() + ")", mGroupName, mMe);
			} catch (Exception e1) {
				Log.e(this.getClass().getName(), "JoinTask " + e1.getMessage(), e1);
				return null;
			}
			try {
				// Records the group locally with its status and ownership; failures here are
				// ignored.
				mAgent.addGroup(mGroupName, pub, owner);
				mGroup = true;
			} catch (Exception e) {
			}
			return null;
		}

        @Override
        protected void onPostExecute(String result) {
            mDialog.dismiss();
			setGroupAdapter();
			setListAdapter();
			mRadioGroup.check(R.id.join);
        }
	}

	class LeaveTask extends AsyncTask<String, Void, String>
	{
        ProgressDialog mDialog = new ProgressDialog(GroupActivity.this);
		private String groupName;

        @Override
        protected void onPreExecute() {

            mDialog.setTitle(R.string.Imports);
            mDialog.show();
        }

		@Override
		protected String doInBackground(String... params) {
			
			groupName = params[0];
			
	        try {
				// An owner leaving deletes every member row and the group itself; any other user
				// deletes only their own member row.
				GoogleResultSet rs = mDb.query("select name, owner, pub from grp where name=? and owner=?", groupName, mMe);
				if (rs.next()) {
					mDb.exec("delete from friends where grp = ?", groupName);
					mDb.exec("delete from grp where name=?", groupName);
				} else
					mDb.exec("delete from friends where grp = ? and friend = ?", groupName, mMe);
		        rs.close();
	        } catch (Exception e) {
	        	Log.e(this.getClass().getName(), "LeaveTask " + e.getMessage(), e);
	        	// The error message becomes the result so that onPostExecute can show it.
	        	return e.getMessage();
	        }
			
			return null;
		}

        @Override
        protected void onPostExecute(String result) {

            mDialog.dismiss();
            // The server kept the membership, so the group stays here too.
            if (result != null) {
                Toast.makeText(GroupActivity.this, result, Toast.LENGTH_LONG).show();
                return;
            }
			// On success the group is dropped locally and the activity falls back to the public
			// group with mGroup false.
			mAgent.deleteGroup(groupName);
			mGroupName = PUBLIC_GROUP;
			mGroupCombo.setText(mGroupName);
			mGroup = false;
            setGroupAdapter();
            setListAdapter();
            mRadioGroup.check(R.id.join);
        }
	}

	class ListTask extends AsyncTask<String, Void, CheckRowAdapter<CheckRow>>
	{
        ProgressDialog mDialog = new ProgressDialog(GroupActivity.this);

        @Override
        protected void onPreExecute() {

            mDialog.setTitle(R.string.Imports);
            mDialog.show();
        }

        @Override
        protected CheckRowAdapter<CheckRow> doInBackground(String... params) {
    		
    		CheckRowAdapter<CheckRow> ad = new CheckRowAdapter<CheckRow>(GroupActivity.this, R.layout.checkrow);
            try 
            {
				// Each result row becomes a CheckRow of friend name, latitude, longitude, a
				// status-below-20 flag and date; columns are read by zero-based index.
				GoogleResultSet rs = mDb.query("select F.friend,F.lat,F.lng,F.date,G.pub from friends F, grp G where G.name=F.grp and F.grp=?", params[0]);
	        	while (rs.next())
	        	{
	        	    ad.add(new CheckRow(rs.getString(0), rs.getDouble(1), rs.getDouble(2), rs.getInt(4) < 20, rs.getTimestamp(3)));
	        	}
		        rs.close();
            } catch (Exception e) {
            	Log.e(this.getClass().getName(), "ListTask " + e.getMessage(), e);
            }
        	return ad;
        }

        @Override
        protected void onPostExecute(CheckRowAdapter<CheckRow> result) {

            mDialog.dismiss();
        	mMembers.setAdapter(result);
            // Applies the status of mGroupName to the new rows, which start disabled.
            checkControlEnable(mGroupName);
            mMembers.postInvalidate();
        }
	}
}
