/*
 * Checks what the app opens at start under Robolectric, against the stub server that
 * JobTestSupport starts before each test and stops after it. With no key stored, the login screen
 * is launched and its title checked. With an agent logged in first, the main screen is launched
 * and the test polls until its house list holds more than two entries. Each test then prints the
 * screen's class name and the non-empty texts of its visible views, collected by a depth-first
 * walk of the window's view tree.
 */
package com.bravofen.broker;

import static com.bravofen.broker.JobTestSupport.app;
import static com.bravofen.broker.JobTestSupport.launch;
import static com.bravofen.broker.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bravofen.broker.ui.LoginActivity;
import com.bravofen.broker.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the launcher opens the login screen, or the main screen once a key is stored. It prints what that screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		JobTestSupport.startServer();
	}

	@After
	public void tearDown() {
		JobTestSupport.stopServer();
	}

	@Test
	public void withoutAKeyTheLoginScreenOpens() {
		LoginActivity login = launch(LoginActivity.class);
		assertEquals("登录", ((TextView) login.findViewById(R.id.txt_title)).getText().toString());
		print(login);
	}

	@Test
	public void withAStoredKeyTheMainScreenOpensOnTheHouses() throws Exception {
		// The agent is logged in before the launch, so the main screen already has a key when it
		// is created.
		JobTestSupport.loggedInAgent("13800000001");
		final MainActivity main = launch(MainActivity.class);
		final ListView houses = ((com.handmark.pulltorefresh.library.PullToRefreshListView) main.findViewById(R.id.lv_house))
				.getRefreshableView();
		waitFor(() -> houses.getAdapter().getCount() > 2);
		// The key was stored by loggedInAgent, not by anything this screen did.
		assertTrue(app().getProperty("api_key") != null);
		print(main);
	}

	/** What the screen shows: its visible texts, in order. */
	private static void print(Activity screen) {
		StringBuilder sb = new StringBuilder(screen.getClass().getSimpleName()).append(':');
		texts(screen.getWindow().getDecorView(), sb);
		System.out.println(sb);
	}

	private static void texts(View v, StringBuilder sb) {
		// Stopping at a hidden or gone view skips its whole subtree, so nothing inside a hidden
		// container is printed.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and edit fields are TextViews too, so their labels and contents are included;
		// empty texts are skipped so no bare [] pair is added.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(" [").append(((TextView) v).getText()).append(']');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
