/*
 * Shows a help page in a WebView, chosen by the "base", "page" and optional "wide" extras that the
 * static showHelp methods put into the Intent. A .txt asset has VERSION and NAME filled in from
 * the package and is loaded as HTML. Otherwise a base of "-" means the page string is the HTML
 * itself, another base is prefixed to the page as a URL, and a null base reads from the asset
 * folder. The menu offers going up and printing a JPEG snapshot of the page.
 */
package no.ob.common.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import no.ob.common.R;
import no.ob.common.util.FileUtils;

public class HelpActivity extends Activity {
	private WebView mHelpView;
    private String  mApplicationName = null;
	
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    	setContentView(R.layout.help);
    	
        // The action bar's up button exists only from API 11, hence the guard.
        if (Build.VERSION.SDK_INT >= 11) setUpEnabled();

        // Without extras, b is null and onCreate throws before the try; a null page throws at
        // endsWith inside it and is only logged.
        Bundle b = getIntent().getExtras();
    	String base = b.getString("base"); 
        String page = b.getString("page");
        
        boolean wide = b.getBoolean("wide", false);

        mHelpView = (WebView) findViewById(R.id.help);
        mHelpView.setWebViewClient(new MyBrowser()); 
        try {
            if (page.endsWith(".txt")) {
                InputStream is = getResources().getAssets().open(page);
                byte[] buf = new byte[is.available()];
                is.read(buf);
                is.close();
                String s = new String(buf);
                String version = "1.0.0";
                String name = "";

                try {
				    // If the lookup fails, version stays "1.0.0" and name stays empty.
				    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
	                version = pInfo.versionName;
	                if (mApplicationName != null) {
	                    name = mApplicationName;
	                } else {
	                    name = getPackageName();
	                }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                
                // Every occurrence is replaced, so "Version VERSION" becomes e.g. "Version 2.3".
                s = s.replaceAll("VERSION", version);
                s = s.replaceAll("NAME", name);
                // Relative links and images in the text resolve against base, which is the asset
                // folder when started by showHelp.
                mHelpView.loadDataWithBaseURL(base, s, "text/html", "utf-8", null);
            } else if ("-".equals(base)) {
                mHelpView.loadData(page, "text/html; charset=UTF-8", "utf-8");
            } else if (base != null) {
                mHelpView.loadUrl(base + page);
            } else {
                mHelpView.loadUrl("file:///android_asset/" + page);
            }
	        
	        WebSettings settings = mHelpView.getSettings();
	        settings.setJavaScriptEnabled(true);
	        settings.setLoadsImagesAutomatically(true);
	        settings.setSupportZoom(true);
	        settings.setJavaScriptCanOpenWindowsAutomatically(true);
	        settings.setDefaultTextEncodingName("utf-8");
	        settings.setLoadWithOverviewMode(true);
	        // A wide viewport with overview mode zooms the page out to fit the screen width.
	        if (wide) {
	            settings.setUseWideViewPort(true);	        	
	        }
        } catch (Exception e) {
        	Log.e(this.getClass().getName(), "URL" + e.getMessage(), e);
        }
        
    }
    	
    /**
     * mailto links start an email app, and returning true stops the WebView loading them; other
     * URLs get the default result, so the WebView loads them itself.
     */
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean r;
            if (url.startsWith("mailto:")) {
                Intent intent  = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no email app on this device
                    Log.e(getClass().getName(), "mailto " + e.getMessage());
                }
                r = true;
            } else {
                r = super.shouldOverrideUrlLoading(view, url);
            }
            return r;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

       super.onCreateOptionsMenu(menu);
       MenuInflater inflater = getMenuInflater();
       inflater.inflate(R.menu.helpmenu, menu);

       return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        // The up arrow closes the activity; other items return false so the framework can handle
        // them.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.print) {
            print();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Draws the whole page into a bitmap, saves it as tmp.jpg under ob/tmp on external storage,
     * overwriting any earlier one, and offers it to PRINT handlers through a chooser; any failure
     * is only logged.
     */
    private void print() {
        Intent printIntent = new Intent("android.intent.action.PRINT");
        try {
            File dir = FileUtils.externalPath("ob/tmp");
            dir.mkdirs();
            File tmp = new File(dir, "tmp.jpg");
            Picture picture = mHelpView.capturePicture();
            Bitmap bm = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            picture.draw(canvas);
            FileOutputStream fos = new FileOutputStream(tmp);
            bm.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            fos.close();
            Uri uri = Uri.fromFile(tmp);
            printIntent.setDataAndType(uri, "image/jpeg");
            printIntent.putExtra(Intent.EXTRA_SUBJECT, mHelpView.getTitle());
            printIntent.putExtra(Intent.EXTRA_STREAM, uri);
            printIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(printIntent, "Print using"));
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "HelpPrint " + e.getMessage());
        }
    }

    /**
     * page is a string resource id whose text is the asset path.
     */
    public static void showHelp(Context context, int page) {
        showHelp(context, context.getResources().getString(page));
    }

    public static void showHelp(Context context, String page) {
        final Intent help = new Intent().setClass(context, HelpActivity.class);
        Bundle b = new Bundle();
        b.putString("base", "file:///android_asset/");
        b.putString("page", page);
        help.putExtras(b);
        // NEW_TASK lets a context that is not an Activity start the screen.
        help.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(help);
    }
    /**
     * base "-" makes page raw HTML; any other base is a URL prefix.
     */
    public static void showHelp(Context context, String base, String page, boolean wide) {
        final Intent help = new Intent().setClass(context, HelpActivity.class);
        Bundle b = new Bundle();
        b.putString("base", base);
        b.putString("page", page);
        b.putBoolean("wide", wide);
        help.putExtras(b);
        help.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(help);
    }

    /**
     * The annotations quiet lint because the only caller checks the API level first.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setUpEnabled() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

}
