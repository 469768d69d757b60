package brirerix.blender;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import catalog.CatalogServer;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;

// Starts MainActivity for each test and drives the app the way a user does; the catalogue server stand-in runs on ENGINE_SERVER's port
abstract class App {

	/**
	 * The URL needs an explicit port: without one, URI.getPort() gives -1 and the server cannot
	 * bind.
	 */
	static final String SERVER = System.getenv().getOrDefault("ENGINE_SERVER", "http://localhost:8080");
	private static HttpServer server;

	ActivityController<MainActivity> main;

	@Before
	public void startServer() throws IOException {
		// The server is shared by all tests and is restarted only after stopServer has cleared it.
		if (server == null)
			server = CatalogServer.start(URI.create(SERVER).getPort(), Path.of("stubs/catalog.tsv"));
	}

	// Takes the catalogue server away, as a network failure does; the next test starts it again
	static void stopServer() {
		// A delay of 0 closes the server without waiting for open exchanges.
		server.stop(0);
		server = null;
	}

	@Before
	public void startMain() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
	}

	// The activity that the given one started last, created and shown
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	ActivityController<ActivitySearch> search(String query) {
		EditText text = main.get().findViewById(R.id.editText);
		text.setText(query);
		// Only the key-up of Enter is sent, and that alone starts the search.
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		return next(main.get(), ActivitySearch.class);
	}

	static View row(ListView list, int position) {
		// Runs pending main-thread work so the list has laid out its rows; before that getChildAt
		// can give null.
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position);
	}

	static void click(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
	}

	// Searches, taps the result at position and waits until the search has stored the list and closed
	void add(String query, int position) throws InterruptedException {
		tap(search(query).get(), position);
	}

	void tap(ActivitySearch search, int position) throws InterruptedException {
		// Main goes through the same lifecycle it sees when the search covers it and then returns.
		main.pause().stop();
		click(search.listView, position);
		// Waits at most 100 × 100 ms = 10 s for the search's background work, then goes on whether
		// or not the search has finished.
		for (int i = 0; i < 100 && !search.isFinishing(); i++)
			Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		main.restart().start().resume();
	}
}
