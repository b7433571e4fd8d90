/*
 * Robolectric tests of three shared parts of the app: AppContext's stored properties, AppManager's
 * activity stack, and the selection maps the adapters expose through static getIsSelected(). Each
 * test drives the real classes and checks their state directly. The adapter test reads the maps
 * through the class after building instances, so it relies on one map per adapter class.
 */
package com.bravofen.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.bravofen.broker.adapter.CustomerAddAdapter;
import com.bravofen.broker.adapter.ReportHouseAdapter;
import com.bravofen.broker.adapter.ReportHouseOtherAdapter;
import com.bravofen.broker.bean.HouseBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app core's rules: its settings, the activity stack and the adapters' selection maps. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

	@Test
	public void propertiesPersistAndAreRemoved() {
		AppContext ac = (AppContext) RuntimeEnvironment.getApplication();
		assertNull(ac.getProperty("api_key"));
		ac.setProperty("api_key", "k1");
		ac.setProperty("tel", "13800138000");
		assertEquals("k1", ac.getProperty("api_key"));
		// removeProperty takes several keys at once and clears each of them.
		ac.removeProperty("api_key", "tel");
		assertNull(ac.getProperty("api_key"));
		assertNull(ac.getProperty("tel"));
	}

	@Test
	public void finishActivityClosesTheTopOneStillOpen() {
		Activity a = Robolectric.buildActivity(Activity.class).create().get();
		Activity b = Robolectric.buildActivity(Activity.class).create().get();
		Activity c = Robolectric.buildActivity(Activity.class).create().get();
		AppManager.getAppManager().addActivity(a);
		AppManager.getAppManager().addActivity(b);
		AppManager.getAppManager().addActivity(c);
		// c is already finishing, so finishActivity must pass over it and finish b, the top
		// activity still open; a stays open until finishAllActivity.
		c.finish(); // left by the system's back key
		AppManager.getAppManager().finishActivity();
		assertTrue(b.isFinishing());
		assertFalse(a.isFinishing());
		AppManager.getAppManager().finishAllActivity();
		assertTrue(a.isFinishing());
	}

	@Test
	public void selectionMapsStartUnselectedAndDriveTheCheckBoxes() {
		List<HouseBean> houses = new ArrayList<HouseBean>(Arrays.asList(new HouseBean(), new HouseBean(), new HouseBean()));
		// Building an adapter resets its class's map to one false entry per item, keyed by
		// position.
		ReportHouseAdapter adapter = new ReportHouseAdapter(RuntimeEnvironment.getApplication(), houses);
		assertEquals(3, ReportHouseAdapter.getIsSelected().size());
		assertFalse(ReportHouseAdapter.getIsSelected().containsValue(true));
		ReportHouseAdapter.getIsSelected().put(1, true);
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		// getView with no row to reuse builds one and keeps its Holder in the tag; the check box
		// follows the map entry for that position.
		assertTrue(((ReportHouseAdapter.Holder) adapter.getView(1, null, parent).getTag()).cb.isChecked());
		assertFalse(((ReportHouseAdapter.Holder) adapter.getView(0, null, parent).getTag()).cb.isChecked());
		// A second adapter over two items replaces the three-entry map, clearing the earlier
		// selection.
		new ReportHouseAdapter(RuntimeEnvironment.getApplication(), houses.subList(0, 2));
		assertEquals(2, ReportHouseAdapter.getIsSelected().size());
		assertFalse(ReportHouseAdapter.getIsSelected().containsValue(true));
		ReportHouseAdapter.getIsSelected().put(0, true);
		// ReportHouseOtherAdapter keeps a map of its own, so building it leaves
		// ReportHouseAdapter's entry 0 set.
		new ReportHouseOtherAdapter(RuntimeEnvironment.getApplication(), houses);
		assertEquals(3, ReportHouseOtherAdapter.getIsSelected().size());
		assertTrue(ReportHouseAdapter.getIsSelected().get(0)); // each list keeps its own selection

		// CustomerAddAdapter follows the same rule over a string array.
		new CustomerAddAdapter(RuntimeEnvironment.getApplication(), new String[] { "一室", "二室" });
		assertEquals(2, CustomerAddAdapter.getIsSelected().size());
		assertFalse(CustomerAddAdapter.getIsSelected().containsValue(true));
	}
}
