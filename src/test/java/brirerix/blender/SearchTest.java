/*
 * Robolectric tests of ActivitySearch against the catalogue server that App starts from
 * stubs/catalog.tsv. They cover the rows of a result list, the fallback to most_popular when
 * nothing matches, behaviour with no server, and what tapping a result stores. A search goes from
 * main through App.search, and its rows are read only after the main looper has idled in App.row.
 */
package brirerix.blender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends App {

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void searchListsTheListsWhoseNameHoldsTheQuery() {
		// The search that main starts by itself is expected to find two lists, the first a stream
		// list.
		ActivitySearch first = next(main.get(), ActivitySearch.class).get();
		assertEquals(2, first.listView.getCount());
		View row = row(first.listView, 0);
		assertEquals("Blender Open Movies", text(row, R.id.video_name));
		assertEquals("stream", text(row, R.id.video_src_title));

		// CatalogServer.search lowercases both the name and the query, so "TUTORIAL" matches
		// "Blender Tutorials"; that list has id 202 and is shown as YouTube.
		ActivitySearch search = search("TUTORIAL").get();
		assertEquals(1, search.listView.getCount());
		row = row(search.listView, 0);
		assertEquals("Blender Tutorials", text(row, R.id.video_name));
		assertEquals("202", text(row, R.id.video_id));
		assertEquals("YouTube", text(row, R.id.video_src_title));

		// The non-ASCII query has to survive URL encoding in the app and UTF-8 decoding on the
		// server.
		search = search("en español").get();
		assertEquals(1, search.listView.getCount());
		assertEquals("Open Movie Trailers en español", text(row(search.listView, 0), R.id.video_name));
	}

	@Test
	public void nothingFoundToastsThenShowsTheMostPopular() throws Exception {
		shadowOf(main.get()).getNextStartedActivity();
		// With no match the server returns a single result named "null". The search is expected to
		// finish, show toast_404 and then toast_top, and start a most_popular search with status
		// 404.
		ActivitySearch search = search("no such list").get();
		assertTrue(search.isFinishing());
		List<Toast> toasts = shadowOf(search.getApplication()).getShownToasts();
		assertEquals(2, toasts.size());
		// These toasts use custom views, so the text is read from the first child instead of
		// through ShadowToast.
		assertEquals(main.get().getString(R.string.toast_404), ((TextView) ((ViewGroup) toasts.get(0).getView()).getChildAt(0)).getText().toString());
		assertEquals(main.get().getString(R.string.toast_top), ((TextView) ((ViewGroup) toasts.get(1).getView()).getChildAt(0)).getText().toString());

		ActivitySearch popular = next(search, ActivitySearch.class).get();
		assertEquals("most_popular", popular.getIntent().getStringExtra("qsearch"));
		assertEquals("404", popular.getIntent().getStringExtra("status"));
		// most_popular makes the server return every list: three in the catalogue.
		assertEquals(3, popular.listView.getCount());

		// a later search on the same engine
		search.xml.d.get_xml_qsearch = "tutorial";
		// The finished search's engine, given a new query, is expected to return "0" and hold only
		// the one list that matches tutorial.
		assertEquals("0", search.xml.get_xml());
		assertEquals(1, search.xml.data_list.size());
	}

	@Test
	public void noServerShowsNotFoundOnceAndStops() {
		shadowOf(main.get()).getNextStartedActivity();
		// With the server gone, the first search finishes and hands over to the popular search.
		// That one fails too, shows not_found and starts nothing more, so the fallback runs just
		// once.
		stopServer();
		ActivitySearch search = search("open movies").get();
		assertTrue(search.isFinishing());
		ActivitySearch popular = next(search, ActivitySearch.class).get();
		assertFalse(popular.isFinishing());
		assertNull(shadowOf(popular).getNextStartedActivity());
		assertEquals(popular.getString(R.string.not_found), ((TextView) popular.findViewById(R.id.text_404)).getText().toString());
	}

	@Test
	public void addStoresTheEpisodesOnceAndMainShowsTheList() throws Exception {
		shadowOf(main.get()).getNextStartedActivity();
		add("tutorial", 0);
		// Adding the same list a second time must not store a second row.
		add("tutorial", 0);
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());

		SQLiteDatabase db = main.get().dbHelper.getReadableDatabase();
		Cursor list = db.rawQuery("SELECT video_id, video_name, video_src, video_img FROM video", null);
		assertEquals(1, list.getCount());
		list.moveToFirst();
		assertEquals("202", list.getString(0));
		// video_src holds 1 for this YouTube list, matching the src the server sends.
		assertEquals(1, list.getInt(2));
		assertTrue(list.getString(3).startsWith("iVBOR"));
		list.close();
		// Episodes go into a table named video_ plus the list id, with _id counting from 1 in the
		// server's order; YouTube episodes keep their video id.
		Cursor episodes = db.rawQuery("SELECT _id, video_name, video_id, video_img FROM video_202 ORDER BY _id", null);
		assertEquals(2, episodes.getCount());
		episodes.moveToLast();
		assertEquals(2, episodes.getInt(0));
		assertEquals("Lighting Basics", episodes.getString(1));
		assertEquals("lights0002", episodes.getString(2));
		assertTrue(episodes.getString(3).startsWith("iVBOR"));
		episodes.close();

		View row = row((ListView) main.get().findViewById(R.id.list), 0);
		assertEquals("Blender Tutorials", text(row, R.id.text));
	}

	@Test
	public void addThatCannotFetchTheListSavesNothing() throws Exception {
		shadowOf(main.get()).getNextStartedActivity();
		ActivitySearch stream = search("blender").get();
		ActivitySearch youTube = search("blender").get();
		stopServer();
		// Both taps happen after the server is stopped, so neither list's episodes can be fetched,
		// and nothing may reach the video table or main's list.
		tap(stream, 0);
		tap(youTube, 1);
		Cursor list = main.get().dbHelper.getReadableDatabase().rawQuery("SELECT * FROM video", null);
		assertEquals(0, list.getCount());
		list.close();
		assertEquals(0, ((ListView) main.get().findViewById(R.id.list)).getAdapter().getCount());
	}
}
