package no.ob.map;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

import no.ob.stubs.StandInServer;

/**
 * Test helpers: the stand-in server of stubs/ behind this JVM's HTTP proxy, waiting on the
 * program's threads, and drawing a view.
 */
public class Stand {
	private static StandInServer mServer;

	/**
	 * One server for the whole run, started on first use.
	 */
	public static synchronized StandInServer server() throws Exception {
		if (mServer == null)
			mServer = new StandInServer(new File("stubs")).proxy();
		return mServer;
	}

	/**
	 * Runs the main looper and waits until the condition holds, at most ten seconds.
	 */
	public static boolean waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 200; i++) {
			idle();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Colours alike within 8 in each channel (tiles read back from the disk cache are JPEG).
	 */
	public static boolean near(int pixel, int rgb) {
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs(((pixel >> shift) & 0xff) - ((rgb >> shift) & 0xff)) > 8)
				return false;
		}
		return true;
	}

	public static Bitmap draw(View view) {
		Bitmap bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bm));
		return bm;
	}
}
