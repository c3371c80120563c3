/*
 * Lists the app's private files whose names start with the given dir and contain ".txt", showing
 * the part between the prefix and the last ".txt". Tapping one returns "caption,dir,name" as the
 * "spec" extra and closes the screen.
 */
package no.ob.map;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class FileDir extends ListActivity {
	private ArrayList<String> mFiles = new ArrayList<String>();
	private String mDir;
	private String mCaption;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.filedir);
        Bundle b = getIntent().getExtras();
        mCaption = b.getString("caption");
        mDir = b.getString("dir");
        // The +1 skips one separator after the prefix: dir "trk" and file "trk_walk.txt" give
        // substring(4, 8) = "walk".
        int start = mDir.length() + 1;
	    String[] files = fileList();
	    for(String s : files) {
	    	int idx = s.lastIndexOf(".txt");
	    	if (idx > 0 && s.startsWith(mDir)) {
	    		mFiles.add(s.substring(start,  idx));     		
	    	}

	    }
	    ArrayAdapter<String> fileLst = new ArrayAdapter<String>(this, R.layout.filerow, mFiles);
        setListAdapter(fileLst);		
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	}	
	
	@Override
	public void onStop() {
	    super.onStop();
	}

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {        
        Intent intent = new Intent();
        // For an ArrayAdapter the id equals the position, so it indexes mFiles in display order.
        intent.putExtra("spec", mCaption + "," + mDir + "," + mFiles.get((int) id));
        setResult(RESULT_OK, intent);
        finish();
    }
}
