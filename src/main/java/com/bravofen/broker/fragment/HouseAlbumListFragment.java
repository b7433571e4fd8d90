/*
 * Shows a property's photo album as a swipeable pager, filtered by one of four category codes from
 * "0" to "3". onCreate wires the views and a popup with save and share actions, then starts a
 * background request through AppContext. The handler on the UI thread parses the JSON into list,
 * shows category "0" and installs the page listener. The fields list, adapter, currentPosition,
 * url and strType are shared state. showType resets them for each category, onPageSelected updates
 * them on each swipe, and the save and share actions read them.
 */
package com.bravofen.broker.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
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
import com.bravofen.broker.widget.LoadingDialog;
import com.bravofen.broker.widget.SharePopupWindow;
import com.bravofen.broker.widget.image.HackyViewPager;
import com.bravofen.broker.widget.image.ImageDetailFragment;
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

/**
 * 楼盘相册
 */
public class HouseAlbumListFragment extends FragmentActivity implements View.OnClickListener {

	/**
	 * Bundle key under which onSaveInstanceState stores the pager's page index.
	 */
	private static final String STATE_POSITION = "STATE_POSITION";
	AppContext ac;
	Context context;
	PopupWindow pop;
	TextView txt_save;
	TextView txt_share;
	ImagePagerAdapter adapter;
	private Button btn_back;
	private TextView txt_house_type;//多少/张
	private TextView txt_title;//当前页／总页数
	private HackyViewPager mPager;//viewpager
	private LoadingDialog dialog;
	private LinearLayout lv_share;

	private TextView txt_house_type_0;//效果图
	private TextView txt_house_type_1;//实景图
	private TextView txt_house_type_2;//配套图
	private TextView txt_house_type_3;//规划图
	
	/**
	 * Index of the page on screen within the current adapter; showType resets it to 0,
	 * onPageSelected updates it, and the save action uses it to pick the fragment.
	 */
	int currentPosition =0;//页面的positon
	/**
	 * Category label put in front of the page counter text; onClick sets it before calling
	 * showType so the new text uses the new label.
	 */
	private String strType = "效果图";
	
	ImageView img_back;
	
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	SharePopupWindow sharePopupWindow;
	
	/**
	 * Address of the image on screen, passed to the share window; when it is null or empty,
	 * tapping the share area shows a toast instead of the popup.
	 */
	String url = null;//当前图片地址
	
public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_house_blbum);
		ac = (AppContext)getApplicationContext();
		context = this;
		AppManager.getAppManager().addActivity(this);
		dialog = new LoadingDialog(context);
		initView();
		btn_back.setOnClickListener(this);
		txt_house_type_0.setOnClickListener(this);
		txt_house_type_1.setOnClickListener(this);
		txt_house_type_2.setOnClickListener(this);
		txt_house_type_3.setOnClickListener(this);
		
		View view = LayoutInflater.from(context).inflate(R.layout.ppw_album, null);
		// The popup holds the save and share actions; the true flag makes it focusable so it
		// receives key events.
		pop = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,true);
		txt_save = (TextView) view.findViewById(R.id.txt_save);
		txt_share = (TextView) view.findViewById(R.id.txt_share);
		txt_share.setOnClickListener(this);
		
		txt_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					// The fragment for the current page is fetched from the adapter. currentPosition is
					// 0 until a page change is reported.
					ImageDetailFragment imageFragment = (ImageDetailFragment) adapter.instantiateItem(mPager, currentPosition);
					PhotoViewAttacher attacher = imageFragment.getAttacher();
	    			if (FileUtils.checkSDcard()) {
	    				String imgUrl = StorageUtils.getOwnCacheDirectory(context,"bttn_broker/image") + "/" + System.currentTimeMillis()+ ".png";
	    				// Only the part of the photo visible in the zoomed view is written, at
	    				// quality 100; the file name is the current time in milliseconds, so each
	    				// save makes a new file.
	    				if (FileUtils.saveImageToSD(imgUrl, attacher.getVisibleRectangleBitmap(), 100)) {
	    					UIHelper.ToastMessage(context, "保存成功,图片保存在"+imgUrl);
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
		
		// Setting a background drawable together with outside-touchable lets a tap outside the
		// popup dismiss it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		// Any key event on the popup content closes it; returning false leaves the event
		// unconsumed.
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
				if(url == null || "".equals(url)){
					UIHelper.ToastMessage(context, "无图片");
				}else{
					if (pop.isShowing()) {
						pop.dismiss();
					} else {
						// Shown below the tapped share area, shifted 150 pixels to the left.
						pop.showAsDropDown(view, -150, 0);
					}
				}
			}
		});
		try{
			// fid comes from the launching intent, or -1 when it is absent; the pager stays empty
			// until the request's handler runs.
			getHouseAlbumList(getIntent().getIntExtra("fid",-1));
		}catch(Exception e){
			
		}
	}
/**
 * 初始化视图
 */
void initView(){
	txt_house_type = (TextView) findViewById(R.id.txt_house_type);
	mPager = (HackyViewPager)findViewById(R.id.pager);
	txt_title = (TextView)findViewById(R.id.txt_title);
	btn_back = (Button)findViewById(R.id.btn_back);
	txt_house_type_0 = (TextView)findViewById(R.id.txt_house_type_0);
	txt_house_type_1 = (TextView)findViewById(R.id.txt_house_type_1);
	txt_house_type_2 = (TextView)findViewById(R.id.txt_house_type_2);
	txt_house_type_3 = (TextView)findViewById(R.id.txt_house_type_3);
	lv_share = (LinearLayout) findViewById(R.id.lv_share);
}

/**
 * 监听事件
 */
	public void onClick(View view) {
		// Each category tab sets strType, rebuilds the pager through showType with its code, and
		// gives itself the lighter gray background while the other three tabs get the dark one.
		switch(view.getId()){
		case R.id.btn_back:
			AppManager.getAppManager().finishActivity();
			break;
		case R.id.txt_house_type_0://效果图
			strType = "效果图";
			showType("0");
			txt_house_type_1.setBackgroundColor(Color.parseColor("#212121"));
			txt_house_type_2.setBackgroundColor(Color.parseColor("#212121"));
			txt_house_type_3.setBackgroundColor(Color.parseColor("#212121"));
			txt_house_type_0.setBackgroundColor(Color.parseColor("#535353"));
			break;
		case R.id.txt_house_type_1://实景图
			strType = "实景图";
			showType("1");			
			txt_house_type_0.setBackgroundColor(Color.parseColor("#212121"));
			txt_house_type_2.setBackgroundColor(Color.parseColor("#212121"));
			txt_house_type_3.setBackgroundColor(Color.parseColor("#212121"));
			txt_house_type_1.setBackgroundColor(Color.parseColor("#535353"));
			break;
		case R.id.txt_house_type_2://配套图
			strType = "配套图";
			showType("2");
			txt_house_type_0.setBackgroundColor(Color.parseColor("#212121"));
			txt_house_type_1.setBackgroundColor(Color.parseColor("#212121"));
			txt_house_type_3.setBackgroundColor(Color.parseColor("#212121"));
			txt_house_type_2.setBackgroundColor(Color.parseColor("#535353"));
			break;
		case R.id.txt_house_type_3://规划图
			strType = "规划图";
			showType("3");
			txt_house_type_0.setBackgroundColor(Color.parseColor("#212121"));
			txt_house_type_1.setBackgroundColor(Color.parseColor("#212121"));
			txt_house_type_2.setBackgroundColor(Color.parseColor("#212121"));
			txt_house_type_3.setBackgroundColor(Color.parseColor("#535353"));
			break;
		case R.id.txt_share:
			if(pop.isShowing()){
				pop.dismiss();
			}
			// A new SharePopupWindow is built on each tap, so it always gets the url of the image
			// now on screen.
			sharePopupWindow = new SharePopupWindow(mController, this," ",url,"好房购",true);
				sharePopupWindow.show();
			break;
		}
	}
	List<HouseType> list;
	/**
	 * 判断类别
	 */
	void showType(String type) {
		// 数据尚未加载
		if (list == null) {
			return;
		}
		List<HouseType> listType = new ArrayList<HouseType>();
		// The old adapter is detached before filtering, so an empty category leaves the pager
		// blank instead of showing the previous category's pages.
		mPager.setAdapter(null);
		for (HouseType houseType : list) {
			if (type.equals(houseType.getType())) {
				listType.add(houseType);
			}
		}
		if (listType.size() == 0) {
			txt_title.setText("");//当前页／总页数
			txt_house_type.setText("暂无"+strType);
			url = null;
		}else{
			adapter = new ImagePagerAdapter(getSupportFragmentManager(), listType);
			// Reset because the pager starts at page 0 of a new adapter, and onPageSelected may
			// not fire for that first page.
			currentPosition = 0;
			mPager.setAdapter(adapter);
			CharSequence text = getString(R.string.viewpager_indicator, 1, mPager.getAdapter().getCount());
			txt_title.setText(text);//当前页／总页数
			if (list.size() > 0) {
				txt_house_type.setText(strType+"  "+1+"/"+mPager.getAdapter().getCount());
				url = listType.get(0).getUrl();
			} else {
				txt_house_type.setText(strType+"  "+0+"/"+mPager.getAdapter().getCount());
			}
		}
	}



	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(STATE_POSITION, mPager.getCurrentItem());
	}

	/*
	 * 网络请求
	 */
	private void getHouseAlbumList(final int fid) {
		// Created on the UI thread, so handleMessage runs there and may update views; what 0
		// carries the response string, and any other value carries the exception.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					try{
					JSONObject jsonObj = new JSONObject(msg.obj.toString());
					// The response is parsed only when Success is "true". Each Result item needs
					// Name, Type and Url; if one is missing, getString throws and the catch shows
					// a parse error toast.
					if ("true".equals(jsonObj.optString("Success"))) {
						JSONArray jsonArray = new JSONArray(jsonObj.getString("Result"));
						list = new ArrayList<HouseType>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject temp = jsonArray.getJSONObject(i);
							HouseType houseType = new HouseType();
							houseType.setName(temp.getString("Name"));
							houseType.setType(temp.getString("Type"));
							houseType.setUrl(temp.getString("Url"));
							list.add(houseType);
						}
						// Category "0" is shown first, and its tab is highlighted to match.
						showType("0");
						txt_house_type_0.setBackgroundColor(Color.parseColor("#535353"));
						// This listener is installed after a successful load. It reads adapter and
						// mPager.getAdapter() at call time, so it follows whichever adapter
						// showType installed last.
						mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
							
							@Override
							public void onPageSelected(int position) {
								CharSequence text = getString(R.string.viewpager_indicator, position + 1, mPager.getAdapter().getCount());
								txt_title.setText(text);
								txt_house_type.setText(strType+"  "+(position+1)+"/"+mPager.getAdapter().getCount());
								// Example: swiping to the third page gives position 2, the counter
								// 3/N and the url of fileList item 2.
								url = adapter.fileList.get(position).getUrl();
								currentPosition = position;
							}
							
							@Override
							public void onPageScrolled(int arg0, float arg1, int arg2) {
							}
							
							@Override
							public void onPageScrollStateChanged(int arg0) {
							}
						});
					}
					}catch(Exception e){
						UIHelper.ToastMessage(context, "解析异常");
					}
				} else {
					UIHelper.ToastMessage(context,getResources().getString(R.string.exception_name));
				}
			}
		};

		// The request runs off the UI thread. The finally block dismisses the loading dialog if it
		// is showing and passes the result or the AppException to the handler.
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					String jsonMsg = ac.getHouseAlbumList(fid);
					msg.what = 0;
					msg.obj = jsonMsg;
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				} finally {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

/**
 * ImageFragment
 */
private class ImagePagerAdapter extends FragmentStatePagerAdapter {
	/**
	 * The filtered images this adapter pages over; onPageSelected reads urls from it by position.
	 */
	public List<HouseType> fileList;
	public ImagePagerAdapter(FragmentManager fm, List<HouseType> fileList) {
		super(fm);
		this.fileList = fileList;
	}

	@Override
	public int getCount() {
		// A null list counts as zero pages.
		return fileList == null ? 0 : fileList.size();
	}

	@Override
	public ImageDetailFragment getItem(int position) {
		// Each page fragment is built only from its entry's url.
		String url = fileList.get(position).getUrl();
		return ImageDetailFragment.newInstance(url);
	}
}

/**
 * MobclickAgent
 */
@Override
protected void onResume() {
	super.onResume();
	MobclickAgent.onResume(this);
}
/**
 * On pause, the image loader's memory and disk caches are both emptied, so images are loaded again
 * when they are shown later.
 */
protected void onPause() {
	super.onPause();
	MobclickAgent.onPause(this);
	ImageLoader.getInstance().clearMemoryCache();
    ImageLoader.getInstance().clearDiskCache();
}
}
