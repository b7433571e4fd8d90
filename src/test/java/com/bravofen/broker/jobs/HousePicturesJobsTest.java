/*
 * Robolectric tests of a house's pictures, opened from the launcher's first house detail against a
 * local server. The album fragment is reached through the detail's btn_detail; the tests switch
 * categories, page the pager and check the counters, then save the shown picture to external
 * storage and share it through the share menu's popups. The house types open in
 * ImagePagerActivity, where a page's picture is zoomed through its attacher. Each test starts the
 * server in setUp, stops it in tearDown and logs in its own agent.
 */
package com.bravofen.broker.jobs;

import static com.bravofen.broker.JobTestSupport.launch;
import static com.bravofen.broker.JobTestSupport.next;
import static com.bravofen.broker.JobTestSupport.toast;
import static com.bravofen.broker.JobTestSupport.waitFor;
import static com.bravofen.broker.jobs.HouseJobsTest.openHouse;
import static com.bravofen.broker.jobs.HouseJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.bravofen.broker.JobTestSupport;
import com.bravofen.broker.R;
import com.bravofen.broker.fragment.HouseAlbumListFragment;
import com.bravofen.broker.ui.HouseDetailActivity;
import com.bravofen.broker.ui.MainActivity;
import com.bravofen.broker.widget.image.ImageDetailFragment;
import com.bravofen.broker.widget.image.ImagePagerActivity;
import com.umeng.socialize.controller.UMServiceFactory;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** A house's pictures, from the launcher, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HousePicturesJobsTest {

	@Before
	public void setUp() throws Exception {
		JobTestSupport.startServer();
	}

	@After
	public void tearDown() {
		JobTestSupport.stopServer();
	}

	/** The album by category with its counters, the shown picture saved and shared; the house types paged and zoomed. */
	@Test
	public void albumByCategorySaveAndShareThenHouseTypesPagedAndZoomed() throws Exception {
		JobTestSupport.loggedInAgent("13800000081");
		HouseDetailActivity detail = openHouse(launch(MainActivity.class), 0);
		HouseAlbumListFragment album = openAlbum(detail);
		// The counter is the category name, two spaces, then page / total: the first of 2
		// pictures.
		assertEquals("效果图  1/2", text(album, R.id.txt_house_type));
		// A category tab resets the counter to page 1 of that category.
		album.findViewById(R.id.txt_house_type_1).performClick();
		assertEquals("实景图  1/2", text(album, R.id.txt_house_type));
		ViewPager pager = (ViewPager) album.findViewById(R.id.pager);
		// Paging updates both the category counter and the title's page / total.
		pager.setCurrentItem(1);
		assertEquals("实景图  2/2", text(album, R.id.txt_house_type));
		assertEquals("2/2", text(album, R.id.txt_title));
		album.findViewById(R.id.txt_house_type_3).performClick();
		assertEquals("规划图  1/1", text(album, R.id.txt_house_type));

		// The fragment at position 0 of the current category; its image loads asynchronously.
		ImageView shown = (ImageView) shown(pager, 0).getView().findViewById(R.id.image);
		waitFor(() -> shown.getDrawable() != null);
		// Saving depends on external storage being mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		album.findViewById(R.id.lv_share).performClick();
		PopupWindow menu = shadowOf(JobTestSupport.app()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		menu.getContentView().findViewById(R.id.txt_save).performClick();
		// The toast text starts with the saved-file message, followed by the path of the file.
		assertTrue(toast(), toast().startsWith("保存成功,图片保存在"));
		// The path taken from the toast must name a file that holds bytes.
		assertTrue(new File(toast().substring("保存成功,图片保存在".length())).length() > 0);

		album.findViewById(R.id.lv_share).performClick();
		menu.getContentView().findViewById(R.id.txt_share).performClick();
		// Share opens a second popup; lv_weixin is the target whose share is recorded.
		shadowOf(JobTestSupport.app()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_weixin).performClick();
		// The shared image is the picture shown, from the category picked third.
		assertEquals("http://img.broker.example/house/1/album/3-1.png",
				UMServiceFactory.getUMSocialService("com.umeng.share").getLastShare().getImageUrl());

		detail.findViewById(R.id.lv_house_type).performClick();
		ImagePagerActivity types = next(detail, ImagePagerActivity.class);
		// The indicator fills in once the house types arrive; it reads page / total.
		waitFor(() -> "1/2".equals(text(types, R.id.indicator)));
		assertEquals("两室两厅一卫 89㎡", text(types, R.id.txt_house_type));
		ViewPager typePager = (ViewPager) types.findViewById(R.id.pager);
		// Each page changes both the indicator and the type description.
		typePager.setCurrentItem(1);
		assertEquals("2/2", text(types, R.id.indicator));
		assertEquals("三室两厅两卫 120㎡", text(types, R.id.txt_house_type));
		ImageDetailFragment picture = shown(typePager, 1);
		waitFor(() -> ((ImageView) picture.getView().findViewById(R.id.image)).getDrawable() != null);
		// The attacher handles zoom; setting the scale to 2 must be kept within 0.01.
		picture.getAttacher().setScale(2f);
		assertEquals(2f, picture.getAttacher().getScale(), 0.01f);
	}

	// ---------------------------------------------------------------- HouseAlbumListFragment

	/** A category without pictures says so, shows no counter, and has nothing to save or share. */
	@Test
	public void anEmptyCategoryShowsNoneAndRefusesTheMenu() throws Exception {
		JobTestSupport.loggedInAgent("13800000083");
		HouseAlbumListFragment album = openAlbum(openHouse(launch(MainActivity.class), 2)); // 阳光家园: no 配套图
		album.findViewById(R.id.txt_house_type_2).performClick();
		assertEquals("暂无配套图", text(album, R.id.txt_house_type));
		// An empty category shows no page counter in the title.
		assertEquals("", text(album, R.id.txt_title));
		// Without pictures the pager is given no adapter at all.
		assertEquals(null, ((ViewPager) album.findViewById(R.id.pager)).getAdapter());
		album.findViewById(R.id.lv_share).performClick();
		// With no picture, the menu is refused with a toast instead of opening.
		assertEquals("无图片", toast());
	}

	/** Without an SD card the picture is not saved. */
	@Test
	public void withoutAnSdCardSavingIsRefused() throws Exception {
		JobTestSupport.loggedInAgent("13800000084");
		HouseAlbumListFragment album = openAlbum(openHouse(launch(MainActivity.class), 0));
		// Storage is marked removed after the album loads, so only the save is refused.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		album.findViewById(R.id.lv_share).performClick();
		shadowOf(JobTestSupport.app()).getLatestPopupWindow().getContentView().findViewById(R.id.txt_save).performClick();
		assertEquals("手机无SD卡,不能保存图片", toast());
	}

	/** The album of the house that the detail shows, once its first category is there. */
	private static HouseAlbumListFragment openAlbum(HouseDetailActivity detail) throws Exception {
		// btn_detail takes clicks only once the detail has loaded.
		waitFor(() -> detail.findViewById(R.id.btn_detail).hasOnClickListeners());
		detail.findViewById(R.id.btn_detail).performClick();
		HouseAlbumListFragment album = next(detail, HouseAlbumListFragment.class);
		// The first category, 效果图, is shown first; waiting for it means the album's data has
		// arrived.
		waitFor(() -> text(album, R.id.txt_house_type).startsWith("效果图"));
		return album;
	}

	private static ImageDetailFragment shown(ViewPager pager, int position) {
		// FragmentStatePagerAdapter.instantiateItem gives back the fragment already made for that
		// position, or makes one.
		return (ImageDetailFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, position);
	}
}
