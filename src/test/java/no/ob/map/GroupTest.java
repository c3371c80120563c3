/*
 * Drives GroupActivity, MapAgent and ObMap against a group server reached through FusionDb. It
 * checks the name rules, joining, an owner editing and leaving, invitations, and members drawn on
 * the map. Each test writes the user and group name into the default preferences and builds the
 * screen with open, then sets the group and action and calls onOk as the OK button would. Results
 * are read from the member list, from the local group status in MapAgent and from row counts on
 * the server. Server work finishes later, so the checks poll through Stand.waitFor. The server's
 * tables are shared by all tests, so each test gets its own group name.
 */
package no.ob.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import com.android.internal.view.menu.MenuBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import no.ob.common.edit.ComboBox;
import no.ob.common.net.FusionDb;
import no.ob.common.net.GoogleResultSet;

/**
 * The friends group against the stand-in group server: names, joining, members, removing,
 * leaving, inviting, and the members on ObMap's map.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {
	/**
	 * Static so the number keeps rising across instances, since JUnit makes a new instance for
	 * each test.
	 */
	private static int mGroups = 0;
	private String mGroup;
	/**
	 * The tests use this connection directly to seed rows and to count them, without going through
	 * the screens.
	 */
	private final FusionDb mServer = new FusionDb("http://groups.example");

	@BeforeClass
	public static void server() throws Exception {
		// Started once for the whole class, so the rows it holds outlive each test.
		Stand.server();
	}

	@Before
	public void name() {
		mGroup = "hikers" + (mGroups++);
	}

	/**
	 * The group screen of the user me, as it opens after its last use.
	 */
	private GroupActivity open(String me) {
		// commit writes synchronously, so setup sees both values. An empty me makes the screen ask
		// for a name, as the first test shows.
		PreferenceManager.getDefaultSharedPreferences(Stand.context()).edit().putString(GroupActivity.ME, me)
				.putString(GroupActivity.GROUPNAME, mGroup).commit();
		ActivityController<GroupActivity> c = Robolectric.buildActivity(GroupActivity.class).setup();
		// Waits until the member list has an adapter, because every later use of the list reads
		// from it.
		Stand.waitFor(() -> list(c.get()).getAdapter() != null);
		return c.get();
	}

	private static ListView list(GroupActivity group) {
		return group.findViewById(R.id.members);
	}

	private static List<String> members(GroupActivity group) {
		List<String> names = new ArrayList<String>();
		ListAdapter a = list(group).getAdapter();
		// A list with no adapter yields an empty name list instead of failing.
		for (int i = 0; a != null && i < a.getCount(); i++)
			names.add(((GroupActivity.CheckRow) a.getItem(i)).getName());
		return names;
	}

	private void ok(GroupActivity group, String groupName, int action) {
		((ComboBox) group.findViewById(R.id.group)).setText(groupName);
		((RadioGroup) group.findViewById(R.id.ctrl)).check(action);
		// Calls the OK handler directly, passing no view.
		group.onOk(null);
	}

	private int count(String sql) throws Exception {
		GoogleResultSet rs = mServer.query(sql);
		// Reads the first column of the first row. Every query here is a count(*), which returns
		// exactly one row.
		rs.next();
		return rs.getInt(0);
	}

	/**
	 * Waits until the server's count answers n.
	 */
	private boolean countBecomes(String sql, int n) {
		return Stand.waitFor(() -> {
			try {
				// A query error counts as not yet, so polling goes on until waitFor gives up and
				// returns false.
				return count(sql) == n;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void nameIsAskedAndCorrected() {
		// An empty user makes the screen open the name dialog at once.
		GroupActivity group = open("");
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText edit = dialog.findViewById(R.id.edit);
		// Two letters are rejected as too short.
		edit.setText("ab");
		dialog.findViewById(R.id.ok).performClick();
		assertEquals("Name is too short", ShadowToast.getTextOfLatestToast());
		// The apostrophe is stripped, and the dialog stays open so the corrected name can be seen.
		// Only a second OK closes it.
		edit.setText("a'nna");
		dialog.findViewById(R.id.ok).performClick();
		assertEquals("Name is corrected", ShadowToast.getTextOfLatestToast());
		assertEquals("anna", edit.getText().toString());
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.ok).performClick();
		assertFalse(dialog.isShowing());
		group.onCancel(null);
		// The stored user is the name followed by a suffix after two underscores, and getMe gives
		// back the bare name.
		Intent result = shadowOf(group).getResultIntent();
		assertEquals("anna", GroupActivity.getMe(result.getStringExtra(GroupActivity.ME)));
		assertTrue(result.getStringExtra(GroupActivity.ME).startsWith("anna__"));

		MenuBuilder menu = new MenuBuilder(group);
		group.onCreateOptionsMenu(menu);
		assertTrue("remove is the edit action", menu.findItem(R.id.remove).isChecked());
		// Group names lose apostrophes the same way.
		ok(group, "my'group", R.id.join);
		assertEquals("Group name is corrected", ShadowToast.getTextOfLatestToast());
		assertEquals("mygroup", ((ComboBox) group.findViewById(R.id.group)).getSelectedItem());
	}

	@Test
	public void twoJoinTheOwnerRemovesOneAndLeaves() throws Exception {
		GroupActivity anna = open("anna__1");
		// The first joiner makes the group, and its local status then reads 100.
		ok(anna, mGroup, R.id.join);
		assertTrue(Stand.waitFor(() -> members(anna).contains("anna")));
		assertEquals(100, MapAgent.getInstance(anna).getGroupStatus(mGroup));
		// joining anew only ends the screen with the group
		ok(anna, mGroup, R.id.join);
		assertTrue(anna.isFinishing());
		assertEquals(mGroup, shadowOf(anna).getResultIntent().getStringExtra(GroupActivity.GROUPNAME));

		// Drops the local record, which both screens reach through the same context. While that
		// record exists, a join only ends the screen.
		MapAgent.getInstance(anna).deleteGroup(mGroup);
		GroupActivity bert = open("bert__2");
		ok(bert, mGroup, R.id.join);
		assertTrue(Stand.waitFor(() -> members(bert).size() == 2));
		// The second joiner gets status 1, and the edit action is disabled for it.
		assertEquals(1, MapAgent.getInstance(bert).getGroupStatus(mGroup));
		assertFalse(bert.findViewById(R.id.edit).isEnabled());

		// the owner unticks bert and edits; bert stays in his other group
		mServer.exec("replace into friends (grp, friend, lat, lng, date) values (?,?,0,0,0)", "other" + mGroup, "bert__2");
		MapAgent.getInstance(bert).deleteGroup(mGroup);
		// Rewrites the local record with the flag set, so the owner's screen opened next has
		// editing enabled.
		MapAgent.getInstance(bert).addGroup(mGroup, 1, true);
		GroupActivity owner = open("anna__1");
		assertEquals(2, members(owner).size());
		((ComboBox) owner.findViewById(R.id.group)).setText(mGroup);
		assertTrue(owner.findViewById(R.id.edit).isEnabled());
		int row = members(owner).indexOf("bert");
		// getView builds the row for that member so its checkbox can be unticked before the edit
		// is sent.
		View view = list(owner).getAdapter().getView(row, null, list(owner));
		((CheckBox) view.findViewById(R.id.status)).performClick();
		ok(owner, mGroup, R.id.edit);
		// After the edit, only the owner's row is left in this group.
		assertTrue(countBecomes("select count(*) from friends where grp='" + mGroup + "'", 1));
		assertEquals(1, count("select count(*) from friends where grp='other" + mGroup + "'"));

		// the owner's leave deletes the group
		ok(owner, mGroup, R.id.leave);
		assertTrue(countBecomes("select count(*) from grp where name='" + mGroup + "'", 0));
		assertEquals(0, count("select count(*) from friends where grp='" + mGroup + "'"));
		// the screen forgets the group once the server's answer is back
		assertTrue(Stand.waitFor(() -> MapAgent.getInstance(owner).getGroupStatus(mGroup) == 0));
	}

	@Test
	public void inviteCarriesTheGroupName() {
		// An ampersand in the group name must reach the invitation text unchanged.
		mGroup = "per&kari";
		GroupActivity anna = open("anna__1");
		ok(anna, mGroup, R.id.join);
		assertTrue(Stand.waitFor(() -> members(anna).contains("anna")));
		shadowOf(anna).clickMenuItem(R.id.invite);
		// The started intent is a chooser, and the send intent it offers is in its EXTRA_INTENT.
		Intent invite = shadowOf(anna).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, invite.getAction());
		assertEquals("Join me in the ObMap group " + mGroup, invite.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void membersShowOnTheMap() throws Exception {
		// Seeds a third member on the server, already with a position.
		mServer.exec("replace into friends (grp, friend, lat, lng, date) values ('" + mGroup + "','carl__3',59.95,10.8,1765000000000)");
		ActivityController<ObMap> c = Robolectric.buildActivity(ObMap.class).setup();
		ObMap map = c.get();
		shadowOf(map).clickMenuItem(R.id.group);
		// The map asks for the group screen for a result. A separate screen is built below, and
		// its result is fed back against this request.
		Intent request = shadowOf(map).getNextStartedActivity();
		assertEquals(GroupActivity.class.getName(), request.getComponent().getClassName());
		GroupActivity anna = open("anna__1");
		// The first OK joins. Once both members are listed, the second OK only ends the screen
		// with its result.
		ok(anna, mGroup, R.id.join);
		Stand.waitFor(() -> members(anna).size() == 2);
		ok(anna, mGroup, R.id.join);
		// Sets the user's own position before the result arrives, so the first refresh sends it to
		// the server.
		map.mGroupOverlay.locationChanged(new no.ob.common.map.ObGeoPoint(59.91, 10.74));
		shadowOf(map).receiveResult(request, Activity.RESULT_OK, shadowOf(anna).getResultIntent());
		assertEquals("anna__1", ObMap.mMe);
		assertEquals(mGroup, ObMap.mGroupName);
		assertTrue(map.mGroupOverlay.isMarking());
		// the first refresh comes after 4 s
		assertTrue(Stand.waitFor(() -> map.mGroupOverlay.mPoints.size() == 2));
		// Latitudes are in millionths of a degree: 59.95 for the seeded member, 59.91 for the
		// position set above.
		for (no.ob.common.map.ObOverlayItem member : map.mGroupOverlay.mPoints)
			assertEquals(member.getTitle().equals("carl") ? 59950000 : 59910000, member.getPoint().getLatitudeE6());
		assertEquals(1, count("select count(*) from friends where grp='" + mGroup + "' and friend='anna__1' and lat=59.91"));
		c.pause().stop().destroy();
		// Marking stops when the map is destroyed, and a newly set-up map resumes it.
		assertFalse(map.mGroupOverlay.isMarking());
		c = Robolectric.buildActivity(ObMap.class).setup();
		assertTrue("kept across a restart", c.get().mGroupOverlay.isMarking());
		c.pause().stop().destroy();
	}

	@Test
	public void groupStatusAndServerAnswers() throws Exception {
		MapAgent agent = MapAgent.getInstance(Stand.context());
		// A name with an apostrophe is stored and looked up exactly as given.
		agent.addGroup("o'neill", 2, true);
		agent.addGroup("public2", 2, false);
		// 102 = 2 + 100 for the group added with the flag set, 2 for the one without it, and 0 for
		// a group never added or since deleted.
		assertEquals(102, agent.getGroupStatus("o'neill"));
		assertEquals(2, agent.getGroupStatus("public2"));
		assertEquals(0, agent.getGroupStatus("nobody"));
		agent.deleteGroup("o'neill");
		assertEquals(0, agent.getGroupStatus("o'neill"));

		try {
			mServer.exec("insert into nosuchtable values (1)");
			fail("an error answer throws");
		} catch (Exception e) {
			// An error answer throws, and its message names the table in capitals.
			assertTrue(e.getMessage(), e.getMessage().contains("NOSUCHTABLE"));
		}
		try {
			mServer.query("select nothing from grp");
			fail("an error answer throws");
		} catch (Exception e) {
		}
	}
}
