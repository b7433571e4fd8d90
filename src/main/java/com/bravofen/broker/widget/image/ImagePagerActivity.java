/*
 * Shows a swipeable gallery of house-type images for the "fid" intent extra, letting the user save
 * or share the image on screen. A background thread fetches JSON through AppContext and posts it
 * to a Handler on the main thread. The Handler builds the HouseType list, the fragment pager
 * adapter, and a page listener that keeps url, currentPosition, the indicator and the type label
 * in step with the visible page. A popup opened from the share area either saves the visible part
 * of the current image to storage or opens a share window for url. The current page survives
 * recreation through the saved-state bundle.
 */
package com.bravofen.broker.widget.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravofen.broker.AppContext;
import com.bravofen.broker.AppException;
import com.bravofen.broker.AppManager;
import com.bravofen.broker.R;
import com.bravofen.broker.bean.HouseType;
import com.bravofen.broker.utils.FileUtils;
import com.bravofen.broker.utils.UIHelper;
import com.bravofen.broker.widget.SharePopupWindow;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

// 查看房产户型
public class ImagePagerActivity extends FragmentActivity {
	/**
	 * Bundle key for the pager page, written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATE_POSITION = "STATE_POSITION";
	private TextView indicator;
	private Button btn_back;
	/** 数据源 */
	AppContext ac;
	List<HouseType> list;
	ImagePagerAdapter mAdapter;
	private int pagerPosition = 0;
	private Context context;
	private TextView txt_house_type;
	int currentPosition = 0;
	/**
	 * Stays null until a non-empty list has loaded, and the share area refuses to open the popup
	 * while it is null or empty.
	 */
	String url = null;
	TextView txt_save, txt_share;
	private HackyViewPager mPager;
	LinearLayout lv_share;
	PopupWindow pop;
	SharePopupWindow sharePopupWindow;
	/**
	 * Share service handed to each SharePopupWindow created from the popup.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);
		ac = (AppContext) getApplicationContext();
		context = this;
		AppManager.getAppManager().addActivity(this);
		txt_house_type = (TextView) findViewById(R.id.txt_house_type);

		mPager = (HackyViewPager) findViewById(R.id.pager);
		indicator = (TextView) findViewById(R.id.indicator);
		btn_back = (Button) findViewById(R.id.btn_back);
		lv_share = (LinearLayout) findViewById(R.id.lv_share);
		// This must be read before the data arrives, because the Handler uses pagerPosition to
		// pick the first page, label and url.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}

		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AppManager.getAppManager().finishActivity();
			}
		});

		// 更新数据
		try {
			// When the extra is missing, -1 is still passed to the fetch.
			int fid = getIntent().getIntExtra("fid", -1);
			// Returns at once, and mAdapter stays null until the Handler runs. Save cannot reach
			// mAdapter earlier because the popup needs url, which is set in the same step.
			getHouseTypeList(fid);
		} catch (Exception e1) {

		}

		// ===================分享到友盟======================================
		View view = LayoutInflater.from(context).inflate(R.layout.ppw_album, null);
		pop = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		txt_save = (TextView) view.findViewById(R.id.txt_save);
		txt_share = (TextView) view.findViewById(R.id.txt_share);
		txt_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (pop.isShowing()) {
					pop.dismiss();
				}
				// A new share window is built on each click, so it always carries the url of the
				// page shown now.
				sharePopupWindow = new SharePopupWindow(mController, ImagePagerActivity.this, " ", url, "好房购", true);
				sharePopupWindow.show();
			}
		});
		txt_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Returns the fragment already attached for currentPosition, the last selected page (0
				// until a swipe).
				ImageDetailFragment imageFragment = (ImageDetailFragment) mAdapter.instantiateItem(mPager, currentPosition);
				PhotoViewAttacher attacher = imageFragment.getAttacher();

				if (FileUtils.checkSDcard()) {
					// A millisecond timestamp names the file, so repeated saves get separate
					// files.
					String imgUrl = StorageUtils.getOwnCacheDirectory(context, "bttn_broker/image") + "/"
							+ System.currentTimeMillis() + ".png"; // 新图像名称
					// This is only the region PhotoView currently displays, so a zoomed or panned
					// image is saved as cropped, at quality 100.
					Bitmap bm = attacher.getVisibleRectangleBitmap();
					// 显示图片保存成功
					if (FileUtils.saveImageToSD(imgUrl, bm, 100)) {
						UIHelper.ToastMessage(context, "保存成功,图片保存在" + imgUrl);
					} else {
						UIHelper.ToastMessage(context, "保存失败");
					}
				} else {
					UIHelper.ToastMessage(context, "手机无SD卡,不能保存图片");
				}
				if (pop.isShowing()) {
					pop.dismiss();
				}
			}
		});
		// The background drawable together with outside touchability lets a touch outside the
		// popup dismiss it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		// Any key event on the popup closes it, and returning false lets the event continue to the
		// activity.
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
				pop.dismiss();
				return false;
			}
		});
		lv_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (url == null || "".equals(url)) {
					UIHelper.ToastMessage(context, "无图片");
					return;
				}
				if (pop.isShowing()) {
					pop.dismiss();
				} else {
					// The popup opens shifted 150 pixels left of the share area.
					pop.showAsDropDown(view, -150, 0);
				}

			}
		});

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pager's own current item is saved rather than currentPosition, although the two
		// normally match after a swipe.
		outState.putInt(STATE_POSITION, mPager.getCurrentItem());
	}

	// 加载fid户型列表
	private void getHouseTypeList(final int fid) {
		// Created on the main thread in onCreate, so handleMessage runs there and may update views
		// that the worker thread must not touch.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					// 收到消息，更新UI
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						// The flag is compared as text, so a boolean true also passes. A missing
						// or false flag leaves the screen empty with no message.
						if ("true".equals(jsonObj.optString("Success"))) {
							JSONArray jsonArray = new JSONArray(jsonObj.getString("Result"));
							list = new ArrayList<HouseType>();
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject temp = jsonArray.getJSONObject(i);
								HouseType houseType = new HouseType();
								// A missing Name, Type or Url throws, and the catch below shows a
								// parse-error toast instead of the pager.
								houseType.setName(temp.getString("Name"));
								houseType.setType(temp.getString("Type"));
								houseType.setUrl(temp.getString("Url"));
								list.add(houseType);
							}
							mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), list);
							mPager.setAdapter(mAdapter);
							// An empty list gives the text "0" of 0 and leaves url null, which
							// keeps the save and share popup closed.
							if (list.size() > 0) {
								// The indicator is 1-based: with 3 types it starts at page 1 of 3, or on the
								// page shown before the screen was recreated (the pager restores it).
								CharSequence text = getString(R.string.viewpager_indicator, pagerPosition + 1, mPager.getAdapter().getCount());
								indicator.setText(text);
								url = list.get(pagerPosition).getUrl();
								txt_house_type.setText(list.get(pagerPosition).getType());
								currentPosition = pagerPosition;
							} else {
								CharSequence text = getString(R.string.viewpager_indicator, 0, mPager.getAdapter().getCount());
								indicator.setText(text);
							}
							// 更新进度文字
							mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
								@Override
								public void onPageScrollStateChanged(int arg0) {
								}

								@Override
								public void onPageScrolled(int arg0, float arg1, int arg2) {
								}

								@Override
								public void onPageSelected(int position) {
									CharSequence text = getString(R.string.viewpager_indicator, position + 1,
											mPager.getAdapter().getCount());
									indicator.setText(text);
									// Keeps url and currentPosition on the visible page so share and
									// save act on it.
									url = list.get(position).getUrl();
									txt_house_type.setText(list.get(position).getType());
									currentPosition = position;
								}
							});
							// pagerPosition is 0 unless the screen was recreated, so the pager opens on
							// the first type or on the one shown before.
							mPager.setCurrentItem(pagerPosition);
						}
					} catch (Exception e) {
						UIHelper.ToastMessage(context, "解析异常");
					}
				} else {
					// Reached when msg.what is -1, meaning the fetch threw an AppException.
					UIHelper.ToastMessage(context, getResources().getString(R.string.exception_name));
				}
			}
		};
		// 线程加载数据
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					String jsonMsg = ac.getHouseTypeList(fid);
					msg.what = 0;
					msg.obj = jsonMsg;
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				} finally {
					// The finally block posts a message on both success and AppException, so the
					// Handler always gets a result or an error code.
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * One ImageDetailFragment is built per HouseType url. The state adapter lets off-screen
	 * fragments be destroyed and recreated on demand.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {
		public List<HouseType> fileList;

		public ImagePagerAdapter(FragmentManager fm, List<HouseType> fileList) {
			super(fm);
			this.fileList = fileList;
		}

		@Override
		public int getCount() {
			// A null list yields zero pages rather than a crash.
			return fileList == null ? 0 : fileList.size();
		}

		@Override
		public Fragment getItem(int position) {
			String url = fileList.get(position).getUrl();
			return ImageDetailFragment.newInstance(url);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen empties both the memory and disk caches of the shared ImageLoader, so
		// images are fetched again on return.
		MobclickAgent.onPause(this);
		// 清除内存
		ImageLoader.getInstance().clearMemoryCache();
		// 清除图片缓存
		ImageLoader.getInstance().clearDiskCache();
	}

}
