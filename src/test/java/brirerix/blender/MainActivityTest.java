/*
 * Robolectric tests of the main screen, built on App's per-test setup. They cover the search
 * started on an empty database, the length check on typed queries, deleting a stored list, and the
 * exit prompt. Intents are checked in the order they were started, because getNextStartedActivity
 * takes them one at a time.
 */
package brirerix.blender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends App {

	@Test
	public void emptyBaseOpensTheSearchOnceThenSavedListsShow() throws Exception {
		// With nothing stored, main is expected to start a search on its own, using the
		// search_edit string as the query and status 200.
		Intent search = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(ActivitySearch.class.getName(), search.getComponent().getClassName());
		assertEquals(main.get().getString(R.string.search_edit), search.getStringExtra("qsearch"));
		assertEquals("200", search.getStringExtra("status"));
		// A second intent here would mean the automatic search was started more than once.
		assertNull(shadowOf(main.get()).getNextStartedActivity());

		// add restarts main afterwards, so its first row should show the stored list's name and a
		// decoded icon.
		add("open movies", 0);
		View row = row((ListView) main.get().findViewById(R.id.list), 0);
		assertEquals("Blender Open Movies", ((TextView) row.findViewById(R.id.text)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.img)).getDrawable());
	}

	@Test
	public void shortQueryToastsAndLongerOneOpensTheSearch() {
		// Takes the automatic search intent off the queue, so the assertNull below sees only what
		// this test's input starts.
		shadowOf(main.get()).getNextStartedActivity();
		EditText text = main.get().findViewById(R.id.editText);
		// Two characters are under the minimum, so the button gives a toast and no search; the
		// Enter key further down is the other way to start a search.
		text.setText("ab");
		main.get().findViewById(R.id.imageButton).performClick();
		assertEquals(main.get().getString(R.string.minimum_search), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main.get()).getNextStartedActivity());

		text.setText("donut");
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// A dialog should be showing while the search screen is being opened.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Intent search = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(ActivitySearch.class.getName(), search.getComponent().getClassName());
		assertEquals("donut", search.getStringExtra("qsearch"));
		assertEquals("200", search.getStringExtra("status"));
	}

	@Test
	public void deleteRemovesTheRowAndItsTable() throws Exception {
		shadowOf(main.get()).getNextStartedActivity();
		add("open movies", 0);
		ListView list = main.get().findViewById(R.id.list);
		// Calls the long-click listener directly with row 0, then picks the first item of the
		// dialog it opens.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		SQLiteDatabase db = main.get().dbHelper.getReadableDatabase();
		// One query returns both counts: the rows left in video, and whether the per-list table
		// video_101 is still in sqlite_master (101 is the open movies list's id).
		Cursor rows = db.rawQuery("SELECT (SELECT COUNT(*) FROM video), (SELECT COUNT(*) FROM sqlite_master WHERE name = 'video_101')", null);
		rows.moveToFirst();
		assertEquals(0, rows.getInt(0));
		assertEquals(0, rows.getInt(1));
		rows.close();
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void backAsksAndYesFinishes() {
		main.get().onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.get().getString(R.string.ask_exit), shadowOf(ask).getTitle().toString());
		assertFalse(main.get().isFinishing());
		ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
		// AlertDialog delivers the button's click through a message on the main looper, so the
		// looper must run before finishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.get().isFinishing());
	}
}
