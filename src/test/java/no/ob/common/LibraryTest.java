package no.ob.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import no.ob.common.edit.HtmlStr;
import no.ob.common.edit.HtmlUtil;
import no.ob.common.map.utils.Earth;
import no.ob.common.menu.ItemView;
import no.ob.common.menu.MenuDialog;
import no.ob.common.menu.MenuSelect;
import no.ob.common.net.GoogleResultSet;
import no.ob.common.net.GoogleResultSetJson;
import no.ob.common.util.AndroidProps;
import no.ob.common.util.Expression;
import no.ob.common.util.FileUtils;
import no.ob.common.util.ObLogger;
import no.ob.common.util.StringUtil;
import no.ob.common.util.Units;
import no.ob.map.MapAgent;

/**
 * The library's calls, as their callers use them.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	/**
	 * A caller's expressions, with one function: sq(x) is x squared.
	 */
	static class Calc extends Expression {
		@Override
		protected float function() {
			float v = assignment();
			return v * v;
		}
	}

	@Test
	public void expression() {
		Calc calc = new Calc();
		assertEquals(7, calc.evaluate("1+2*3"), 0);
		assertEquals(-6, calc.evaluate("-3*2"), 0);
		assertEquals(9, calc.evaluate("(1+2)*3"), 0);
		assertEquals(10, calc.evaluate("sq(3)+1"), 0);
		assertEquals(1, calc.evaluate("2>1"), 0);
		assertEquals(-1, calc.evaluate("2<1"), 0);
		assertEquals(5, calc.evaluate("1>0 ? 5 : 6"), 0);
		assertEquals(6, calc.evaluate("0>1 ? 5 : 6"), 0);
		assertEquals(2, calc.evaluate("a=2, b=a*3"), 0);
		assertEquals(6, calc.getValues().get("b"), 0);
		assertEquals(1, calc.evaluate("1 || 0"), 0);
		assertEquals(1, calc.evaluate("0 || 1"), 0);
		assertEquals(-1, calc.evaluate("0 || 0"), 0);
		assertEquals(1, calc.evaluate("1>0 && 2>1"), 0);
		assertEquals(-1, calc.evaluate("1>0 && 2<1"), 0);
		assertEquals(-1, calc.evaluate("1>0 && 2>1 && 0>1"), 0);
		assertEquals(1, calc.evaluate("0>1 || 0>2 || 2>1"), 0);
		try {
			calc.evaluate("nothing+1");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Expected variable, got nothing", e.getMessage());
		}
	}

	private static String read(File f) throws Exception {
		return FileUtils.readText(new FileInputStream(f));
	}

	@Test
	public void dbToolImportsExportsBacksUpAndRestores() throws Exception {
		MapAgent db = MapAgent.getInstance(RuntimeEnvironment.getApplication());
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		File items = new File(dir, "items.csv");
		FileUtils.makeTextFile(items, "name,qty\nbolt,5\nnut,7\n");
		assertTrue(db.importing(items, true));
		Cursor rs = db.query("SELECT name, qty FROM items ORDER BY qty");
		assertEquals(Arrays.asList("name", "qty"), Arrays.asList(rs.getColumnNames()));
		rs.moveToLast();
		assertEquals("nut", rs.getString(0));
		assertEquals(7, rs.getInt(1));
		assertEquals(2, rs.getCount());
		rs.close();

		File groups = new File(dir, "Groups.csv");
		FileUtils.makeTextFile(groups, "walkers,1\nrunners,102\n");
		assertTrue(db.importing(groups, false));
		assertEquals(102, db.getGroupStatus("runners"));
		assertFalse(db.importing(new File(dir, "Groups.txt"), false));
		assertTrue(db.exporting(groups, true));
		assertEquals("Name, Pub\nwalkers,1\nrunners,102\n", read(groups));

		File backup = new File(dir, "backup");
		assertFalse("no storage mounted", db.backup(backup));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(db.backup(backup));
		db.deleteGroup("runners");
		assertTrue(db.restore(backup));
		assertEquals(102, new MapAgent(RuntimeEnvironment.getApplication()).getGroupStatus("runners"));
		assertFalse(db.restore(new File(dir, "nobackup")));
	}

	@Test
	public void dbToolImportKeepsEmptyFieldsTextSeparatorsAndNegativeNumbers() throws Exception {
		MapAgent db = MapAgent.getInstance(RuntimeEnvironment.getApplication());
		db.importCsv(new ByteArrayInputStream("name|qty|town|note\nJon|-700|Moss|\nAnn|22||x\nBo|3|Oslo|\n".getBytes()), "Pipes", true, "|");
		Cursor rs = db.query("SELECT name, note FROM Pipes ORDER BY qty");
		assertEquals(3, rs.getCount());
		rs.moveToFirst();
		assertEquals("Jon", rs.getString(0));
		assertEquals("", rs.getString(1));
		rs.moveToNext();
		assertEquals("Bo", rs.getString(0));
		rs.close();
		db.importCsv(new ByteArrayInputStream("a,b\n,1\n".getBytes()), "Blank", true, ",");
		rs = db.query("SELECT a, b FROM Blank");
		assertEquals(1, rs.getCount());
		rs.close();
	}

	@Test
	public void htmlUtilDecodesEntitiesAndStripsTags() {
		assertEquals("a & b <x>", HtmlUtil.convertHTML("<b>a &amp; b</b> &lt;x&gt;"));
		assertEquals("if a < b and c > d then", HtmlUtil.convertHTML("if a &lt; b and c &gt; d then"));
		assertEquals("bl\u00e5", HtmlUtil.convertHTML("bl&#xE5;"));
		assertEquals("\u00c9t\u00e9 \u00a0 A A &foo; x", HtmlUtil.convertHTML("&Eacute;t&eacute; &nbsp; &#65; &x#41; &foo; x"));
		assertEquals("", HtmlUtil.convertHTML(null));
	}

	@Test
	public void htmlStrFormatsTablesAndStyles() {
		HtmlStr.setPictureDir(null);
		HtmlStr.setMetrics(RuntimeEnvironment.getApplication());
		HtmlStr s = new HtmlStr("<body bgcolor='#ff0000'><style>p {color: red}</style><p>x</p>"
				+ "<table><tr><td>a</td><td>b</td></tr></table></body>");
		String text = s.toString();
		assertFalse(text, text.contains("color"));
		assertTrue(text, text.contains("\ta\tb\n"));
		assertEquals(0xffff0000, HtmlStr.getBgColor());
	}

	@Test
	public void fileUtils() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fu");
		dir.mkdirs();
		File a = new File(dir, "a.txt");
		FileUtils.makeTextFile(a, "æøå text");
		File b = new File(dir, "b.txt");
		FileUtils.copyFile(a.getPath(), b.getPath());
		assertEquals("æøå text", read(b));
		assertEquals("photo.tar", FileUtils.getBaseFile("/a/b/photo.tar.gz"));
		assertEquals(".profile", FileUtils.getBaseFile("/home/.profile"));
		assertEquals("/a", FileUtils.getBasePath("/a.b/file"));
		assertEquals("gz", FileUtils.getExtention("x.tar.gz"));
		assertEquals("", FileUtils.getExtention("file"));
		assertEquals("x.tar", FileUtils.stripExt("x.tar.gz"));
		assertEquals("application/pdf", FileUtils.getMime("A.PDF", true));
		assertEquals("image/*", FileUtils.getMime("p.png", true));
		assertEquals("text/*", FileUtils.getMime("t.gpx", true));
		assertEquals("text/plain", FileUtils.getMime("p.png", false));
		assertEquals("audio/vnd.wave", FileUtils.getMime("lyd.wav", true));
		assertEquals("Hei verden", FileUtils.readText(new SequenceInputStream(
				new ByteArrayInputStream("Hei ".getBytes()), new ByteArrayInputStream("verden".getBytes()))));
		assertTrue(Arrays.asList(FileUtils.assetList(RuntimeEnvironment.getApplication(), "")).contains("help.html"));
		assertTrue(FileUtils.readText(FileUtils.assetPath(RuntimeEnvironment.getApplication(), "about.txt")).contains("VERSION"));
		FileUtils.deleteAllFiles(dir);
		assertEquals(0, dir.list().length);
	}

	@Test
	public void earthCrossesTheDateLineAndReadsSignedDegrees() {
		assertEquals(176.02, Earth.findPosition(1000, 0, -175, 270).getLongitudeE6() / 1E6, 0.01);
		assertEquals(-33.8567, Earth.degreeMinSecConvert("-33\"51'24"), 1e-4);
		assertEquals(105.5, Earth.degreeMinSecConvert("105\"30'00"), 1e-9);
	}

	@Test
	public void androidProps() {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "props/app.properties");
		AndroidProps props = new AndroidProps(file);
		assertTrue(props.isEmpty());
		props.putInt("count", 42);
		props.setProperty("name", "ob");
		props.commit();
		props = new AndroidProps(file);
		assertEquals(42, props.getInt("count", 0));
		assertEquals(7, props.getInt("name", 7));
		assertEquals(7, props.getInt("missing", 7));
		assertEquals("ob", props.getProperty("name"));
	}

	/**
	 * Only the switched-off logger runs here: Robolectric makes a folder of every public external
	 * path that is asked for, so the log file's own name is taken by a folder.
	 */
	@Test
	public void obLoggerOffWritesNothing() throws Exception {
		ObLogger log = new ObLogger("oblog", false);
		log.log("nothing");
		log.flush();
		log.close();
		File[] files = Environment.getExternalStoragePublicDirectory("").listFiles((d, n) -> n.startsWith("oblog"));
		assertEquals(0, files.length);
	}

	@Test
	public void units() {
		Units metric = new Units(true);
		Units imperial = new Units(false);
		assertEquals("20.0C", metric.cnvTemp(20));
		assertEquals("68.0F", imperial.cnvTemp(20));
		assertEquals("-", imperial.cnvTemp(Float.MIN_VALUE));
		assertEquals(" 1.0m", metric.cnvMeter(1));
		assertEquals(" 3.3ft", imperial.cnvMeter(1));
		assertEquals("1.000km", metric.cnvKM(1));
		assertEquals("0.621mi", imperial.cnvKM(1));
		assertEquals("36.0km/h", metric.cnvSpeed(10));
		assertEquals("22.4mph", imperial.cnvSpeed(10));
		assertEquals(68, imperial.iTemp(20), 1e-4);
		assertEquals(3.281, imperial.iMeter(1), 1e-4);
		assertEquals(0.6214, imperial.iKm(1), 1e-4);
		assertEquals(14.5, imperial.iKPa(100), 1e-4);
		assertEquals(100, metric.iKPa(100), 0);
	}

	@Test
	public void stringUtil() {
		assertEquals("ABC", StringUtil.asciCnv("414243"));
		assertEquals("Ob", StringUtil.asciCnv("4F62F"));
		assertEquals(15, StringUtil.getHexChar('F'));
		assertEquals(9, StringUtil.getHexChar('9'));
	}

	/**
	 * A screen that opens a MenuDialog and is told of the item picked.
	 */
	public static class MenuActivity extends Activity implements MenuSelect {
		ItemView mSelected;

		public void selected(ItemView view) {
			mSelected = view;
		}
	}

	private static ItemView item(Activity a, int id, String title) {
		ItemView item = new ItemView(a);
		item.setId(id);
		item.addView(new ImageView(a));
		item.addView(new TextView(a));
		item.setTitle(title);
		return item;
	}

	@Test
	public void menuDialogTellsItsCaller() {
		MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
		MenuDialog dialog = new MenuDialog(activity);
		LinearLayout menu = new LinearLayout(activity);
		ItemView day = item(activity, 11, "Day");
		ItemView night = item(activity, 12, "Night");
		menu.addView(day);
		menu.addView(night);
		dialog.setContentView(menu);
		dialog.show();
		assertSame(night, dialog.handle(12));
		day.group(day, night);
		night.group(day, night);
		night.select();
		assertNotNull(((ImageView) night.getChildAt(0)).getDrawable());
		assertTrue(((ImageView) night.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
		assertFalse(((ImageView) day.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
		assertEquals("Night", ((TextView) night.getChildAt(1)).getText().toString());
		night.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertSame(night, activity.mSelected);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void googleResultSet() {
		GoogleResultSet rs = new GoogleResultSetJson("{\"rows\":[[\"anna\",\"59.9\",\"3\",\"1765000000000\"],[\"bert\",\"x\",\"y\",\"z\"]]}");
		assertFalse(rs.previous());
		assertTrue(rs.next());
		assertEquals(4, rs.getColumnCount());
		assertEquals("anna", rs.getString(0));
		assertEquals(59.9, rs.getDouble(1), 0);
		assertEquals(3, rs.getInt(2));
		assertEquals(1765000000000L, rs.getTimestamp(3).getTime());
		assertTrue(rs.next());
		assertEquals(0, rs.getDouble(1), 0);
		assertEquals(0, rs.getInt(2));
		assertNull(rs.getTimestamp(3));
		assertFalse(rs.next());
		assertEquals("bert", rs.getString(0));
		rs.first();
		assertEquals("anna", rs.getString(0));
		rs.last();
		assertEquals("bert", rs.getString(0));
		rs.close();
		assertFalse(rs.next());
		assertFalse(new GoogleResultSetJson("{\"error\":\"no\"}").next());
		assertFalse(new GoogleResultSetJson("not json").next());
	}
}
