/*
 * Shows a paged, pull-to-refresh list of house listings and a banner slideshow, fetched through
 * AppContext on a background thread and filtered by a stored area code plus an area picked in
 * AreaActivity. Every fetch bumps a shared counter, and the main-thread handler drops any reply
 * that is not the newest. It then parses the JSON into HouseBean rows appended to the list backing
 * the adapter, and switches between the list, empty and error panels. Pull down, a returned area,
 * and a city-change broadcast seen when the fragment is shown again all reset to page 1 and clear
 * the list before refetching; pull up moves to the next page.
 */
package com.bravofen.broker.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.bravofen.broker.AppContext;
import com.bravofen.broker.AppException;
import com.bravofen.broker.R;
import com.bravofen.broker.adapter.HouseAdapter;
import com.bravofen.broker.bean.ConfigBean;
import com.bravofen.broker.bean.HouseBean;
import com.bravofen.broker.bean.ReturnIntBean;
import com.bravofen.broker.ui.AreaActivity;
import com.bravofen.broker.utils.DensityUtils;
import com.bravofen.broker.utils.UIHelper;
import com.bravofen.broker.utils.Utils;
import com.bravofen.broker.widget.LoadingDialog;
import com.bravofen.broker.widget.SlideShowView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HouseFragment extends Fragment implements OnRefreshListener2 {
	
	private PullToRefreshListView lv_house;
	private List<HouseBean> list;
	private HouseAdapter houseAdapter;
	private TextView txt_title,txt_done;
	private Button btn_done;
	private ImageView img_location;
	private Context context;
	private LoadingDialog dialog;
	private LinearLayout mistake, not_available, lv_img;
	private SlideShowView my_slideshowview;
	/**
	 * pageIndex is 1-based and is read by the fetch thread when it runs, so callers set it before
	 * calling getHouseList.
	 */
	int pageIndex=1;
	int pageSize=20;
	int loads=0;//请求次数，只采用最后一次请求的结果
	/**
	 * Area filter sent with every request; replaced by AreaActivity's result and reset to empty
	 * when the city changes.
	 */
	String area="";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout layout=(LinearLayout) inflater.inflate(R.layout.fragment_house_index, null);
		initView(layout);
		// Assigned after initView but before the update check, the receiver registration and
		// LoadingDialog, which all need it.
		context=getActivity();
		UmengUpdateAgent.setUpdateOnlyWifi(false);
    	UmengUpdateAgent.update(context);
		registerBroadcastReceiver();

		list=new ArrayList<HouseBean>();
		dialog = new LoadingDialog(context);
		btn_done.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(context, AreaActivity.class);
				// Started from the fragment so the result reaches this fragment's
				// onActivityResult; request code 0 is never checked there.
				startActivityForResult(intent, 0);
			}
		});
		LayoutParams linearParams = (LayoutParams) lv_img.getLayoutParams();
		// Banner height follows screen width, e.g. 720 px wide gives 720 / 4.5 = 160 px.
		linearParams.height = (int) (DensityUtils.getScreenW(context)/4.5);
		lv_img.setLayoutParams(linearParams);
		houseAdapter=new HouseAdapter(context, list);
		lv_house.setAdapter(houseAdapter);
		lv_house.setMode(Mode.BOTH);// 都可下拉刷新
		// Proxy (false, true) changes only the pull-up footer labels; the pull-down header keeps
		// the library defaults.
		lv_house.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载");// 上拉时
		lv_house.getLoadingLayoutProxy(false, true).setRefreshingLabel("加载中...");// 加载时
		lv_house.getLoadingLayoutProxy(false, true).setReleaseLabel("放开加载");// 释放时
		lv_house.setOnRefreshListener(this);
		
		// Offline at start: show the error panel, and a tap retries without the loading dialog.
		if (!Utils.isNetworkConnected(getActivity())) {
			not_available.setVisibility(View.GONE);
			lv_img.setVisibility(View.GONE);
			lv_house.setVisibility(View.GONE);
			mistake.setVisibility(View.VISIBLE);
			mistake.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					getHouseList();
				}
			});
		} else {
			dialog.show();
			getHouseList();
		}
		
		return layout;
	}
	
	void initView(LinearLayout layout){
		lv_house=(PullToRefreshListView) layout.findViewById(R.id.lv_house);
		txt_title=(TextView) layout.findViewById(R.id.txt_title);
		btn_done= (Button) layout.findViewById(R.id.btn_done);
		img_location= (ImageView) layout.findViewById(R.id.img_location);
		txt_done=(TextView) layout.findViewById(R.id.txt_done);
		txt_title.setText("楼盘");
		img_location.setVisibility(View.VISIBLE);
		txt_done.setText("筛选");
		
		mistake = (LinearLayout) layout.findViewById(R.id.mistake);
		not_available = (LinearLayout) layout.findViewById(R.id.not_available);
		lv_img=(LinearLayout) layout.findViewById(R.id.lv_img);
		my_slideshowview=(SlideShowView) layout.findViewById(R.id.my_slideshowview);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Switches on resultCode, not requestCode, so a cancelled or other result leaves the list
		// untouched.
		switch (resultCode) {
		case ReturnIntBean.RETURN_AREA:
			area=data.getExtras().getString("area");
			pageIndex=1;
			// Clearing and notifying first keeps rows from the old area off screen while the new
			// page loads.
			list.clear();
			houseAdapter.notifyDataSetChanged();
			getHouseList();
			break;
		}
	}
	
	private void getHouseList() {
		final int load=++loads;
		// Built on the main thread, so handleMessage runs there and may touch views.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A later request (pull, district or city) replaced this one: its answer is dropped.
				if (load != loads) {
					return;
				}
				// Stops the pull spinner for both pull directions, whether the reply succeeded or
				// failed.
				if (lv_house.isRefreshing())
					lv_house.onRefreshComplete();
				if (msg.what == 0) {
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						// Success is compared as text, so a boolean true also matches; any other
						// value changes nothing and shows no message.
						if("true".equals(jsonObj.optString("Success"))){
							JSONArray jsonArray = new JSONArray(jsonObj.getString("Result"));
							// 没有数据
							if (jsonArray.length() == 0 && pageIndex == 1) {
								not_available.setVisibility(View.VISIBLE);
								mistake.setVisibility(View.GONE);
								lv_img.setVisibility(View.GONE);
								lv_house.setVisibility(View.GONE);
							} else {
								mistake.setVisibility(View.GONE);
								not_available.setVisibility(View.GONE);
								lv_house.setVisibility(View.VISIBLE);
								lv_img.setVisibility(View.VISIBLE);
							}

							// Returns before the loop and notify, so the rows already shown stay
							// as they are; the next pull up asks for the same page again.
							if (jsonArray.length() == 0 && pageIndex != 1) {
								pageIndex--;
								UIHelper.ToastMessage(context, "无更多数据");
								return;
							}
							
							// A missing or mistyped field throws; the catch then only shows the
							// parse-error toast.
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject temp = jsonArray.getJSONObject(i);
								HouseBean house=new HouseBean();
								house.setFid(temp.getInt("Fid"));
								house.setStime(temp.getString("Stime"));
								house.setEtime(temp.getString("Etime"));
								house.setAgents(temp.getInt("Agents"));
								house.setTopCommission(temp.getDouble("TopCommission"));
								house.setFloor(temp.getString("Floor"));
								house.setAreaCode(temp.getString("AreaCode"));
								house.setArea(temp.getString("Area"));
								house.setAreaCodeName(temp.getString("AreaCodeName"));
								house.setAreaName(temp.getString("AreaName"));
								house.setCustomers(temp.getInt("Customers"));
								house.setFloorPic(temp.getString("FloorPic"));
								house.setAvgPrice(temp.getDouble("AvgPrice"));
								list.add(house);
							}
							houseAdapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						UIHelper.ToastMessage(context, "解析异常");
					}
				} else if (pageIndex != 1) {
					// A later page failed: the rows shown stay, and the next pull up asks for it again.
					pageIndex--;
					UIHelper.ToastMessage(context, context.getString(R.string.exception_name));
				} else {
					// The first page failed, so nothing usable is shown: show the error panel and
					// let a tap retry.
					not_available.setVisibility(View.GONE);
					lv_img.setVisibility(View.GONE);
					lv_house.setVisibility(View.GONE);
					mistake.setVisibility(View.VISIBLE);
					mistake.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							getHouseList();
						}
					});
				}
			}
		};
		// Network call runs on its own thread; area and pageIndex are read at run time, not when
		// this method was called.
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					AppContext ac = (AppContext) context.getApplicationContext();
					String areacode = ac.getProperty("areacode");
					String jsonMsg = ac.getHouseList(areacode, area, pageIndex, pageSize);
					msg.what = 0;
					msg.obj = jsonMsg;
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				} finally {
					// Closed and posted in finally, so the handler gets a message for a result and
					// for an AppException alike.
					if (dialog.isShowing())
						dialog.dismiss();
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		pageIndex=1;
		list.clear();
		houseAdapter.notifyDataSetChanged();
		getHouseList();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// Moves ahead before fetching; the handler steps back if that page comes back empty or
		// fails.
		pageIndex++;
		getHouseList();
	}
	
	//改变城市事件
	boolean flag=false;
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConfigBean.CONFIG_CITY)) {
				// Takes the extra's value, so a broadcast carrying false cancels a reload that is
				// still pending.
				flag=intent.getExtras().getBoolean("flag");
			}
		}
	};
	
	//注册广播
	public void registerBroadcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		// 注册广播
		myIntentFilter.addAction(ConfigBean.CONFIG_CITY);
		// Registered on the activity context; onDestroyView must unregister on the same context.
		context.registerReceiver(mBroadcastReceiver, myIntentFilter);
	}
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		context.unregisterReceiver(mBroadcastReceiver);
		// Stops the slideshow's own receiver along with this fragment's.
		my_slideshowview.endReceiver();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Runs only on show/hide transactions; one true broadcast yields one reload the next time
		// the fragment is shown.
		if (!hidden&&flag) {
			flag=false;
			dialog.show();
			//改变城市之后重新加载首页广播
			pageIndex=1;
			area="";
			list.clear();
			houseAdapter.notifyDataSetChanged();
			getHouseList();
			// Tells listeners of SLIDESHOW to reload the banner for the new city.
			Intent intent=new Intent();
			intent.setAction(ConfigBean.SLIDESHOW);
			context.sendBroadcast(intent);
		}
	}
}
