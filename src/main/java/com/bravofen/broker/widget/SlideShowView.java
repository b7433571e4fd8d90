/*
 * Shows the current area's carousel images in a ViewPager with one dot per page, turning pages
 * every TURN_INTERVAL ms. The constructor registers a receiver for ConfigBean.SLIDESHOW and starts
 * a first load. Each load fetches the list on a new thread and hands the JSON back through a
 * Handler bound to the calling thread, where showImages rebuilds the pages, the dots and the
 * timer. endReceiver() must be called once when the view is no longer used.
 */
package com.bravofen.broker.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.bravofen.broker.AppContext;
import com.bravofen.broker.AppException;
import com.bravofen.broker.R;
import com.bravofen.broker.bean.ConfigBean;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页轮播图：当前城市的图片，自动翻页，下面有圆点
 * 收到ConfigBean.SLIDESHOW广播时重新加载，不用时调用endReceiver()
 */
public class SlideShowView extends FrameLayout {

	/** 自动翻页的间隔（毫秒） */
	private static final int TURN_INTERVAL = 4000;

	private Context context;
	private ViewPager viewPager;
	private LinearLayout dotLayout;
	/**
	 * Kept index-aligned with the pages, so setDot(position) lights the dot of the same page.
	 */
	private List<ImageView> dots = new ArrayList<ImageView>();
	/**
	 * Created without a looper argument, so turnTask runs on the thread that built the view.
	 */
	private Handler turnHandler = new Handler();
	/** endReceiver()之后不再显示迟到的结果 */
	private boolean ended = false;

	/**
	 * Moves one page forward with wraparound, then reposts itself, so a single post keeps turning
	 * until removeCallbacks; 3 pages at position 2 give (2 + 1) % 3 = 0.
	 */
	private Runnable turnTask = new Runnable() {
		@Override
		public void run() {
			int count = viewPager.getAdapter().getCount();
			viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % count);
			turnHandler.postDelayed(this, TURN_INTERVAL);
		}
	};

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			getSlideShowList();
		}
	};

	public SlideShowView(Context context) {
		this(context, null);
	}

	public SlideShowView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlideShowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.layout_slideshow, this, true);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		dotLayout = (LinearLayout) findViewById(R.id.dotLayout);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setDot(position);
			}
		});

		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(ConfigBean.SLIDESHOW);
		context.registerReceiver(mBroadcastReceiver, myIntentFilter);
		getSlideShowList();
	}

	/** 注销广播，停止翻页 */
	public void endReceiver() {
		// Set first, so an answer still on its way is dropped when it arrives.
		ended = true;
		context.unregisterReceiver(mBroadcastReceiver);
		turnHandler.removeCallbacks(turnTask);
	}

	private void getSlideShowList() {
		// Built on the calling thread, so handleMessage runs there and may touch the views even
		// though the fetch runs elsewhere.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 请求失败时保留原来的图片
				if (msg.what == 0 && !ended) {
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						// The answer must be an object whose "Success" is the string "true" and
						// whose "Result" holds an array of objects with an "ImgUrl" field; any
						// parse error is printed and the old pages stay.
						if ("true".equals(jsonObj.optString("Success"))) {
							JSONArray jsonArray = new JSONArray(jsonObj.getString("Result"));
							List<String> urls = new ArrayList<String>();
							for (int i = 0; i < jsonArray.length(); i++) {
								urls.add(jsonArray.getJSONObject(i).getString("ImgUrl"));
							}
							showImages(urls);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		// The finally block sends the message on success and failure alike, so the handler gets
		// exactly one answer per load.
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					AppContext ac = (AppContext) context.getApplicationContext();
					String jsonMsg = ac.getSlideShowList(ac.getProperty("areacode"));
					msg.what = 0;
					msg.obj = jsonMsg;
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				} finally {
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	private void showImages(List<String> urls) {
		// The old timer is stopped before the pages change, so at most one turnTask is pending.
		turnHandler.removeCallbacks(turnTask);
		List<ImageView> imageViews = new ArrayList<ImageView>();
		dots.clear();
		dotLayout.removeAllViews();
		// 4 dp rounded to pixels: density 1.5 gives 6.5, cast to 6; density 2 gives 8.5, cast to
		// 8.
		int margin = (int) (4 * getResources().getDisplayMetrics().density + 0.5f);
		for (String url : urls) {
			ImageView imageView = new ImageView(context);
			imageView.setScaleType(ScaleType.CENTER_CROP);
			ImageLoader.getInstance().displayImage(url, imageView);
			imageViews.add(imageView);

			ImageView dot = new ImageView(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(margin, 0, margin, 0);
			dotLayout.addView(dot, lp);
			dots.add(dot);
		}
		// A new adapter starts at page 0, so dot 0 is lit to match; an empty list leaves no pages
		// and no dots.
		viewPager.setAdapter(new SlideShowAdapter(imageViews));
		setDot(0);
		// One page needs no turning, and an empty list would give count 0 in turnTask's modulo.
		if (imageViews.size() > 1) {
			turnHandler.postDelayed(turnTask, TURN_INTERVAL);
		}
	}

	/** 当前页的圆点是白的，其余是暗的 */
	private void setDot(int position) {
		for (int i = 0; i < dots.size(); i++) {
			dots.get(i).setImageResource(i == position ? R.drawable.white_dot : R.drawable.dark_dot);
		}
	}

	/**
	 * Holds one fixed ImageView per page and adds or removes that same view as the pager asks, so
	 * each view is its own key and isViewFromObject is an identity test.
	 */
	private class SlideShowAdapter extends PagerAdapter {
		private List<ImageView> imageViews;

		SlideShowAdapter(List<ImageView> imageViews) {
			this.imageViews = imageViews;
		}

		@Override
		public int getCount() {
			return imageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = imageViews.get(position);
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
