/*
 * Drives the profile tab of MainActivity with Robolectric against the server that JobTestSupport
 * starts, and checks each change both on screen and in the server's data or the app's properties.
 * Every test first calls openMe, which logs an agent in, launches MainActivity, switches to the
 * fourth tab and stores that tab's view in me. The helpers text, tapRow and click then read or
 * drive that view and the screens it opens. Child screens are reached with next and closed with
 * returnResult, so MainActivity receives their result, and asynchronous updates are awaited with
 * waitFor rather than asserted at once.
 */
package com.bravofen.broker.jobs;

import static com.bravofen.broker.JobTestSupport.app;
import static com.bravofen.broker.JobTestSupport.launch;
import static com.bravofen.broker.JobTestSupport.next;
import static com.bravofen.broker.JobTestSupport.returnResult;
import static com.bravofen.broker.JobTestSupport.server;
import static com.bravofen.broker.JobTestSupport.toast;
import static com.bravofen.broker.JobTestSupport.type;
import static com.bravofen.broker.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bravofen.broker.JobTestSupport;
import com.bravofen.broker.R;
import com.bravofen.broker.adapter.HouseAdapter;
import com.bravofen.broker.ui.AboutActivity;
import com.bravofen.broker.ui.AreaActivity;
import com.bravofen.broker.ui.BindStoreActivity;
import com.bravofen.broker.ui.CityListActivity;
import com.bravofen.broker.ui.FeedbackActivity;
import com.bravofen.broker.ui.FindPhoneActivity;
import com.bravofen.broker.ui.LoginActivity;
import com.bravofen.broker.ui.MainActivity;
import com.bravofen.broker.ui.SettingActivity;
import com.bravofen.broker.ui.UpdatePwdActivity;
import com.bravofen.broker.wxapi.WXEntryActivity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Me, settings, changing the password and the WeChat callback, from the main screen's me tab. */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest {

	/**
	 * Set by openMe before any helper reads it; JUnit makes a new instance per test, so neither
	 * field carries over between tests.
	 */
	private MainActivity main;
	/**
	 * Root view of the fragment in R.id.content once the fourth tab is shown; text looks up ids
	 * only inside this view.
	 */
	private View me;

	/**
	 * A new server per test keeps agents and their changes from one test out of the next.
	 */
	@Before
	public void setUp() throws Exception {
		JobTestSupport.startServer();
	}

	@After
	public void tearDown() {
		JobTestSupport.stopServer();
	}

	@Test
	public void me() throws Exception {
		// The key the server issued at login; agent(key) reads the profile from the server itself,
		// independent of what the screen shows.
		String key = openMe("13800000007");
		assertEquals("13800000007", text(R.id.txt_phone));
		assertEquals("杭州", text(R.id.txt_area_name));

		// Tapping the head opens a chooser; idling the main looper puts it on screen before click
		// walks the window's views for the album entry.
		me.findViewById(R.id.img_head).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(click(main.getWindow().getDecorView(), "从相册选择"));
		Intent album = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		// The album result must come first: only after it does the activity start the crop request
		// that is read next.
		shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/images/1")));
		Intent crop = shadowOf(main).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		// The cropped bitmap comes back in the data extra; the upload is asynchronous, so the
		// server's Head is checked only after the success toast.
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		waitFor(() -> "修改头像成功".equals(toast()));
		assertTrue(agent(key).getString("Head").startsWith("http://img.broker.example/head/"));

		me.findViewById(R.id.rv_phone).performClick();
		FindPhoneActivity phone = next(main, FindPhoneActivity.class);
		type(phone, R.id.edt_phone, "13800000017");
		phone.findViewById(R.id.btn_send_code).performClick();
		waitFor(() -> "验证码发送成功".equals(toast()));
		// The code is the one the server recorded for the new number after the send succeeded, so
		// the send must come before it is read.
		type(phone, R.id.edt_validatecode, server.lastCode("13800000017"));
		phone.findViewById(R.id.btn_done).performClick();
		waitFor(phone::isFinishing);
		// returnResult hands the finished screen's result to MainActivity, which then updates the
		// phone label and the tel property.
		returnResult(main, phone);
		waitFor(() -> "13800000017".equals(text(R.id.txt_phone)));
		assertEquals("13800000017", app().getProperty("tel"));

		me.findViewById(R.id.rv_city).performClick();
		CityListActivity city = next(main, CityListActivity.class);
		// tapRow also asserts that CityListActivity finishes on the tap; the areacode saved
		// afterwards is the code the server gives for the picked city.
		tapRow(city, (ListView) city.findViewById(R.id.city_list), R.id.txt_area_name, "宁波");
		returnResult(main, city);
		waitFor(() -> "修改成功".equals(toast()));
		assertEquals("宁波", text(R.id.txt_area_name));
		assertEquals("330200", app().getProperty("areacode"));

		me.findViewById(R.id.rv_area).performClick();
		AreaActivity area = next(main, AreaActivity.class);
		tapRow(area, (ListView) area.findViewById(R.id.lv_area), R.id.txt_area_name, "鄞州区");
		returnResult(main, area);
		waitFor(() -> "鄞州区".equals(text(R.id.txt_area)));
		// The district is checked on the server's agent record, not just on the label.
		assertEquals("330212", agent(key).getString("Area"));
		main.findViewById(R.id.home_1).performClick();
		final HouseAdapter adapter = HouseJobsTest.houses(main);
		// The house list on the first tab must now come from the new city: four houses, the first
		// named with the picked city.
		waitFor(() -> adapter.getCount() == 4 && "宁波".equals(adapter.getItem(0).getAreaCodeName()));

		main.findViewById(R.id.home_4).performClick();
		// me is not looked up again, so these clicks go to the view that openMe stored.
		me.findViewById(R.id.rv_store).performClick();
		BindStoreActivity store = next(main, BindStoreActivity.class);
		// A newly registered agent has no store, so the hint asks for a store code; the code typed
		// must be one the server knows.
		assertEquals("您还没有绑定门店，请输入门店代码", ((TextView) store.findViewById(R.id.txt_hint)).getText().toString());
		type(store, R.id.edt_store, "NB2001");
		store.findViewById(R.id.btn_done).performClick();
		waitFor(store::isFinishing);
		returnResult(main, store);
		waitFor(() -> "鄞州万达广场店".equals(text(R.id.txt_store_name)));

		me.findViewById(R.id.rv_share).performClick();
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_weixin).performClick();
		// The social service records the last share; its content must carry the phone as changed
		// above, not the login phone.
		UMSocialService.Share share = UMServiceFactory.getUMSocialService("com.umeng.share").getLastShare();
		assertEquals(UMSocialService.PLATFORM_WEIXIN, share.getPlatform());
		assertTrue(share.getContent().contains("tel=13800000017"));

		me.findViewById(R.id.btn_exit).performClick();
		next(main, LoginActivity.class);
		// Logging out clears the stored api_key and finishes MainActivity as LoginActivity opens.
		assertNull(app().getProperty("api_key"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void settings() throws Exception {
		openMe("13800000008");
		// On the profile tab this button opens SettingActivity.
		me.findViewById(R.id.btn_done).performClick();
		SettingActivity settings = next(main, SettingActivity.class);
		assertEquals("当前版本V1.0", ((TextView) settings.findViewById(R.id.txt_version)).getText().toString());
		View button = settings.findViewById(R.id.btn_kg);
		// The switch's state shows only as the colour of its GradientDrawable; two clicks must
		// flip the kg property and the colour and then restore both, proving a toggle rather than
		// a one-way set.
		int on = ((GradientDrawable) button.getBackground()).getColor().getDefaultColor();
		button.performClick();
		assertEquals("false", app().getProperty("kg"));
		assertFalse(on == ((GradientDrawable) button.getBackground()).getColor().getDefaultColor());
		button.performClick();
		assertEquals("true", app().getProperty("kg"));
		assertEquals(on, ((GradientDrawable) button.getBackground()).getColor().getDefaultColor());

		// Clearing the log first makes entry 0 the first line written by the version row's click.
		ShadowLog.clear();
		settings.findViewById(R.id.rv_version).performClick();
		assertTrue(ShadowLog.getLogsForTag("UmengUpdateAgent").get(0).msg.startsWith("forced update check"));

		settings.findViewById(R.id.rv_feedback).performClick();
		FeedbackActivity feedback = next(settings, FeedbackActivity.class);
		feedback.findViewById(R.id.btn_submit).performClick();
		// An empty submit is refused straight away, so the toast is read without waiting.
		assertEquals("请填写反馈意见", toast());
		type(feedback, R.id.edt_content, "希望增加地图找房");
		feedback.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> "反馈成功".equals(toast()));

		settings.findViewById(R.id.rv_about).performClick();
		AboutActivity about = next(settings, AboutActivity.class);
		assertEquals(about.getString(R.string.about_txt), ((TextView) about.findViewById(R.id.txt_content)).getText().toString());
		assertEquals("当前版本V1.0", ((TextView) about.findViewById(R.id.txt_version)).getText().toString());
	}

	@Test
	public void changePassword() throws Exception {
		openMe("13800000009");
		me.findViewById(R.id.rv_update_pwd).performClick();
		UpdatePwdActivity update = next(main, UpdatePwdActivity.class);
		type(update, R.id.edt_passwrod, "abc123");
		type(update, R.id.edt_xpasswrod, "new456");
		update.findViewById(R.id.btn_done).performClick();
		waitFor(() -> "密码修改成功".equals(toast()));
		assertTrue(update.isFinishing());
		// Success is proven by a fresh login through app() with the new password; the old one is
		// the one loggedInAgent set.
		assertTrue(new JSONObject(app().login("13800000009", "new456", "")).getBoolean("Success"));
	}

	@Test
	public void theWeChatCallbackOpensAndCloses() {
		Intent fromWeChat = new Intent().setClassName(app(), "com.bravofen.broker.wxapi.WXEntryActivity");
		// setup runs create, start and resume; the activity must already be finishing after them.
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, fromWeChat).setup().get().isFinishing());
	}

	/** Logs an agent in, opens the app and its me tab, and waits for the profile; returns the key. */
	private String openMe(String tel) throws Exception {
		String key = JobTestSupport.loggedInAgent(tel);
		main = launch(MainActivity.class);
		main.findViewById(R.id.home_4).performClick();
		// Running the looper lets the tab's fragment transaction commit, so findFragmentById can
		// find the fragment.
		shadowOf(Looper.getMainLooper()).idle();
		me = main.getSupportFragmentManager().findFragmentById(R.id.content).getView();
		// The real name arrives with the profile reply, so waiting on it keeps the tests from
		// reading labels before that reply reaches the screen.
		waitFor(() -> "张三".equals(text(R.id.txt_real_name)));
		return key;
	}

	private String text(int id) {
		// Throws if the id is not in me, since the cast and getText run on whatever findViewById
		// returns.
		return ((TextView) me.findViewById(id)).getText().toString();
	}

	private static JSONObject agent(String key) throws Exception {
		// The agent record from the server's GetAgentInfo reply; fields such as Head and Area are
		// read from its Result object.
		return new JSONObject(app().getAgentInfo(key)).getJSONObject("Result");
	}

	/** Waits for the list to load and taps the row whose text view shows the text. */
	private static void tapRow(Activity screen, final ListView list, int textId, String text) throws Exception {
		// The list loads asynchronously, so the rows are scanned only once the adapter has at
		// least one.
		waitFor(() -> list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView is called with no recycled view, so each row is built fresh and its text
			// read.
			View row = list.getAdapter().getView(i, null, list);
			if (text.equals(((TextView) row.findViewById(textId)).getText().toString())) {
				// The row is clicked with its own position and id, the way a user tap reports it
				// to the item listener; the screen must finish on it.
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				assertTrue(screen.isFinishing());
				return;
			}
		}
		// Reached only when no loaded row shows the text.
		throw new AssertionError("no row " + text);
	}

	/** Clicks the visible view that shows the text. */
	private static boolean click(View v, String text) {
		// Returns performClick's result, which is true only when a click listener ran.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v.performClick();
		}
		// Depth-first in child order, so when two views show the same text the first in layout
		// order is clicked and the search stops there.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (click(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
