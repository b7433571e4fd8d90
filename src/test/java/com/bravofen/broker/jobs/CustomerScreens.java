/*
 * Helpers shared by the customer and report job tests: they seed customers through the app's
 * server calls, walk the main screen to the customers tab, the add screen, a customer's detail or
 * the report screen, and turn what views show into strings. Each navigation helper relies on
 * launch, next and waitFor from JobTestSupport, so it returns only once the following screen
 * exists and its data has arrived. runUntil instead steps the main looper one task at a time, so a
 * test can stop between two queued answers. shown, rows and texts join visible texts so that one
 * assertEquals can compare a whole screen or list.
 */
package com.bravofen.broker.jobs;

import static com.bravofen.broker.JobTestSupport.app;
import static com.bravofen.broker.JobTestSupport.launch;
import static com.bravofen.broker.JobTestSupport.next;
import static com.bravofen.broker.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravofen.broker.R;
import com.bravofen.broker.ui.AddCustomerActivity;
import com.bravofen.broker.ui.CustomerDetailActivity;
import com.bravofen.broker.ui.HouseDetailActivity;
import com.bravofen.broker.ui.MainActivity;
import com.bravofen.broker.ui.ReportCustomerActivity;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/** What the customer and report job tests share: the ways to their screens, and reading what a screen shows. */
final class CustomerScreens {

	/** Customers of the agent (names and phones comma-joined), made through the server and reported to the house fid (0: none). */
	static void customers(String key, String names, String tels, int fid) throws Exception {
		// The phones go second and the names third, and the house id goes fifth; the other strings
		// are left empty. The whole answer becomes the failure message when Success is false.
		JSONObject answer = new JSONObject(app().report(key, tels, names, "", fid, "", "", ""));
		assertTrue(answer.toString(), answer.getBoolean("Success"));
	}

	/**
	 * Asks for one list of up to 20 customers with the phone as last argument and takes the Cid of
	 * the first entry; with no entry, getJSONObject(0) throws a JSONException.
	 */
	static int cid(String key, String tel) throws Exception {
		return new JSONObject(app().getCustomerList(key, 0, 1, 20, tel)).getJSONArray("Result").getJSONObject(0).getInt("Cid");
	}

	/** The customers tab of the main screen (its root view). */
	static View customersTab(MainActivity main) {
		main.findViewById(R.id.home_2).performClick();
		// Idling lets the tab switch finish before content's children are searched; without it the
		// customers tab may not be attached yet.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = (ViewGroup) main.findViewById(R.id.content);
		// content can hold more than one tab's root, so the child that contains lv_customer is
		// picked, whether or not it is visible.
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i).findViewById(R.id.lv_customer) != null) {
				return content.getChildAt(i);
			}
		}
		throw new AssertionError("no customers tab");
	}

	/**
	 * The pull-to-refresh widget wraps the list; its refreshable view is the ExpandableListView
	 * that holds the adapter and the groups.
	 */
	static ExpandableListView customerList(View tab) {
		return ((PullToRefreshExpandableListView) tab.findViewById(R.id.lv_customer)).getRefreshableView();
	}

	/** The add-customer screen, from the customers tab's add button. */
	static AddCustomerActivity openAdd() {
		MainActivity main = launch(MainActivity.class);
		// On the customers tab, btn_done is the button that opens the add screen.
		customersTab(main).findViewById(R.id.btn_done).performClick();
		return next(main, AddCustomerActivity.class);
	}

	/** The detail of the first customer in the customers tab. */
	static CustomerDetailActivity openDetail(MainActivity main) throws Exception {
		final ExpandableListView lv = customerList(customersTab(main));
		// The list fills asynchronously, so the click waits until at least one group exists.
		waitFor(() -> lv.getExpandableListAdapter() != null && lv.getExpandableListAdapter().getGroupCount() > 0);
		// A fresh child view for group 0, child 0 is built to pass to the click, because the
		// on-screen row may not be laid out.
		View row = lv.getExpandableListAdapter().getChildView(0, 0, false, null, lv);
		// performItemClick counts header rows, so the flat position of child (0, 0) is shifted by
		// the header count: a flat position of 1 and one header give position 2.
		lv.performItemClick(row, lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)) + lv.getHeaderViewsCount(), 0);
		return next(main, CustomerDetailActivity.class);
	}

	/** The first house's detail from the launcher, then its 报备客户 row; returns when both customer lists are there. */
	static ReportCustomerActivity openReport() throws Exception {
		final HouseDetailActivity detail = HouseJobsTest.openHouse(launch(MainActivity.class), 0);
		// The row gets its click listener only once the detail has loaded; a click before that
		// would start nothing.
		waitFor(() -> detail.findViewById(R.id.lv_report_customer).hasOnClickListeners());
		detail.findViewById(R.id.lv_report_customer).performClick();
		final ReportCustomerActivity screen = next(detail, ReportCustomerActivity.class);
		// Waiting for lv_customer_other's adapter means that the report screen's answer has
		// arrived, not only that the screen was created.
		waitFor(() -> ((ListView) screen.findViewById(R.id.lv_customer_other)).getAdapter() != null);
		return screen;
	}

	/** Runs the main looper's tasks one at a time until the condition holds; answers that come later stay queued. */
	static void runUntil(Callable<Boolean> condition) throws Exception {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// The 20-second deadline is wall-clock time, because waiting here also covers background
		// threads that post their answers.
		for (long end = System.currentTimeMillis() + 20000; !condition.call(); ) {
			assertTrue("condition not met in 20 s", System.currentTimeMillis() < end);
			// With nothing queued, a short sleep gives background work time to post its answer
			// instead of spinning.
			if (main.isIdle()) {
				Thread.sleep(20);
			} else {
				// Only the oldest task runs before the condition is checked again, so a state
				// between two posted answers can be observed.
				main.runOneTask();
			}
		}
	}

	/** Waits until the screen shows what is expected, then compares. */
	static void expect(String expected, Callable<String> actual) throws Exception {
		try {
			// waitFor throws an AssertionError on timeout; it is caught so that the assertEquals
			// below fails with both the expected and the actual text.
			waitFor(() -> expected.equals(actual.call()));
		} catch (AssertionError e) {
			// the comparison below names the difference
		}
		assertEquals(expected, actual.call());
	}

	/** The texts of these views that are shown (they and their parents up to root visible), space-separated. */
	static String shown(View root, int... ids) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			View v = root.findViewById(id);
			boolean visible = true;
			// v must lie under root: the walk stops at root itself, and a view that is root adds
			// no check at all.
			for (View p = v; p != root; p = (View) p.getParent()) {
				visible &= p.getVisibility() == View.VISIBLE;
			}
			// Hidden or empty texts add nothing, and no separator: views showing "A", "" and "B"
			// give "A B".
			if (visible && ((TextView) v).length() > 0) {
				sb.append(sb.length() > 0 ? " " : "").append(((TextView) v).getText());
			}
		}
		return sb.toString();
	}

	static String shown(Activity a, int... ids) {
		// The decor view is the window's root, so ids anywhere on the screen are found.
		return shown(a.getWindow().getDecorView(), ids);
	}

	/** A list's rows as they show these views. */
	static String rows(AdapterView<?> lv, int... ids) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// getView with no view to reuse builds a fresh row for every position, so rows
			// scrolled off screen are read too; the list prints as "[A B, C]".
			r.add(shown(lv.getAdapter().getView(i, null, lv), ids));
		}
		return r.toString();
	}

	/** Taps these rows or cells. */
	static void pick(AdapterView<?> lv, int... positions) {
		for (int p : positions) {
			// The position is also passed as the row id, in place of the adapter's getItemId.
			lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, p);
		}
	}

	static String texts(ViewGroup group) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < group.getChildCount(); i++) {
			// Every child must be a TextView, or the cast throws a ClassCastException.
			r.add(((TextView) group.getChildAt(i)).getText().toString());
		}
		return r.toString();
	}
}
