/*
 * Shows one property listing chosen by the "fid" intent extra. Three background threads each fetch
 * JSON through AppContext and post either the raw string or an AppException to a main-thread
 * Handler, which fills the views and wires listeners. The details response sets floor, memoUrl,
 * introduceUrl, lat/lng, url and the share popup, then calls addOnClickListener, so most taps do
 * nothing until it arrives. The attention request and its handler share the type field: 1 asks for
 * the current state, then 2 or 3 is the next toggle sent. A reply counts as successful only when
 * its "Success" key reads as the string "true".
 */
package com.bravofen.broker.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravofen.broker.AppContext;
import com.bravofen.broker.AppException;
import com.bravofen.broker.AppManager;
import com.bravofen.broker.R;
import com.bravofen.broker.base.BaseActivity;
import com.bravofen.broker.fragment.HouseAlbumListFragment;
import com.bravofen.broker.utils.DensityUtils;
import com.bravofen.broker.utils.StringUtils;
import com.bravofen.broker.utils.UIHelper;
import com.bravofen.broker.widget.LoadingDialog;
import com.bravofen.broker.widget.SharePopupWindowHouse;
import com.bravofen.broker.widget.image.ImagePagerActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import org.json.JSONObject;

public class HouseDetailActivity extends BaseActivity {

	private TextView txt_title;
	private ImageView img_back;
	private Button btn_back;
	private TextView txt_house_agents;
	private TextView txt_house_customers;
	private TextView txt_house_area_name;
	private TextView txt_house_avg_price;
	private TextView txt_house_top_commission;
	private TextView txt_house_title;
	private ImageView img_house;
	private LinearLayout lv_house_type;
	private Button btn_detail;
	private LinearLayout lv_house_address;
	private LinearLayout lv_house_introduction;
	private LinearLayout lv_memo;
	private TextView txt_customers_num;
	private ImageView img_done;
	private Button btn_done;
	private LinearLayout lv_report_customer;
	private LinearLayout lv_managerTel;
	private TextView txt_huose_etime;
	
	private Context context;
	/**
	 * Listing id from the extras; every request and child screen uses it.
	 */
	int fid = 0;
	/**
	 * Coordinates stay 0 until the details handler reads Lat and Lng, which happens after the
	 * listeners are wired; the address listener reads them at click time, so it gets the parsed
	 * values.
	 */
	double lng = 0;
	double lat = 0;
	private RelativeLayout rv_house_img;
	String memoUrl;
	String introduceUrl;
	String floor;
	private ImageView img_attention;
	/**
	 * Attention mode sent to HouseAttention: 1 before the first reply, then 3 while followed (next
	 * request unfollows) and 2 while not (next request follows).
	 */
	int type = 1;
	private LinearLayout lv_collect;
	
	private LoadingDialog dialog;
	AppContext ac;
	SharePopupWindowHouse sharePopupWindow;
	
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	/**
	 * Image address from FloorPic, used both for img_house and as the share image.
	 */
	String url = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_house_detail);
		context = this;
		ac = (AppContext) context.getApplicationContext();
		dialog = new LoadingDialog(context);
		initView();
		try {
			// If the extras are missing, this throws into the empty catch, so the dialog never
			// shows and no request starts.
			fid = getIntent().getExtras().getInt("fid");
			// Shown once here and dismissed only by HouseAttention's worker, so the details and
			// count requests do not close it.
			dialog.show();
			getHouseDetails();
			HouseSmartMatchCustomerPurposeCount();
			HouseAttention();
		} catch (Exception e) {
		}
		LayoutParams linearParams =(LayoutParams) rv_house_img.getLayoutParams(); //取图片区域当前的布局参数
		// The cast assumes rv_house_img sits in a LinearLayout; on a 1080px-wide screen the height
		// becomes 432px.
		linearParams.height = (int) (DensityUtils.getScreenW(context)/2.5);// 高度设为屏幕宽度的 1/2.5
		rv_house_img.setLayoutParams(linearParams); //应用设置好的布局参数

	}

	/**
	 * Called only after the details response parses, so until then these views have no click
	 * handlers (the back button gets its own in initView). btn_done relies on sharePopupWindow
	 * being created just before this call.
	 */
	void addOnClickListener() {
		// Toggles the share popup on each tap.
		btn_done.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(sharePopupWindow.isShowing())
					sharePopupWindow.dismiss();
				else 
					sharePopupWindow.show();
			} 
		});
		// Opens the album screen for this listing, the same as tapping the image area.
		btn_detail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, HouseAlbumListFragment.class);
				intent.putExtra("fid", fid);
				startActivity(intent);
			}
		});
		// Opens the image pager for this listing.
		lv_house_type.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, ImagePagerActivity.class);
				intent.putExtra("fid", fid);
				startActivity(intent);
			}
		});
		// floor, lng and lat are read when tapped, so they hold the values from the parsed
		// details.
		lv_house_address.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(context, HouseAddressActivity.class);
				intent.putExtra("lng", lng);
				intent.putExtra("lat", lat);
				intent.putExtra("floor", floor);
				startActivity(intent);   
			} 
		});
		// Passes memoUrl with a fixed title; the WebView screen loads whatever URL arrives.
		lv_memo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, HouseIntroductionActivity.class);
				intent.putExtra("url", memoUrl);
				intent.putExtra("title", "合作规则");
				startActivity(intent);
			}
		});
		lv_house_introduction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, HouseIntroductionActivity.class);
				intent.putExtra("url", introduceUrl);
				intent.putExtra("title", "楼盘介绍");
				startActivity(intent);
			}
		});
		rv_house_img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, HouseAlbumListFragment.class);
				intent.putExtra("fid", fid);
				startActivity(intent);
			}
		});
	}

	/**
	 * Binds every view; only the back button gets a listener here, and the back arrow is made
	 * visible.
	 */
	void initView() {
		txt_title = (TextView) findViewById(R.id.txt_title);
		img_back = (ImageView) findViewById(R.id.img_back);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AppManager.getAppManager().finishActivity();
			}
		});
		txt_huose_etime = (TextView) findViewById(R.id.txt_huose_etime);
		txt_house_agents = (TextView) findViewById(R.id.txt_agents);
		txt_house_customers = (TextView) findViewById(R.id.txt_house_customers);
		txt_house_area_name = (TextView) findViewById(R.id.txt_house_area_name);
		txt_house_avg_price = (TextView) findViewById(R.id.txt_house_avg_price);
		txt_house_top_commission = (TextView) findViewById(R.id.txt_house_top_commission);
		txt_house_title = (TextView) findViewById(R.id.txt_house_title);
		img_house = (ImageView) findViewById(R.id.img_house);
		rv_house_img = (RelativeLayout) findViewById(R.id.rv_house_img);
		lv_house_type = (LinearLayout) findViewById(R.id.lv_house_type);
		btn_detail = (Button) findViewById(R.id.btn_detail);
		img_back.setVisibility(View.VISIBLE);
		txt_customers_num = (TextView) findViewById(R.id.txt_customers_num);
		img_done = (ImageView) findViewById(R.id.img_done);
		btn_done = (Button) findViewById(R.id.btn_done);
		lv_report_customer = (LinearLayout) findViewById(R.id.lv_report_customer);
		lv_managerTel = (LinearLayout) findViewById(R.id.lv_managerTel);
		lv_house_address = (LinearLayout) findViewById(R.id.lv_house_address);
		lv_house_introduction = (LinearLayout) findViewById(R.id.lv_house_introduction);
		lv_memo = (LinearLayout) findViewById(R.id.lv_memo);
		lv_collect = (LinearLayout) findViewById(R.id.lv_collect);
		img_attention = (ImageView) findViewById(R.id.img_attention);
	}

	//获取楼盘详情
	private void getHouseDetails(){

		// Created on the main thread during onCreate, so handleMessage runs on the UI thread and
		// may touch views.
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				// what 0 carries the response string; -1 carries an AppException and only shows a
				// generic error toast.
				if(msg.what == 0){
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						// optString turns both a JSON boolean true and the text "true" into
						// "true", so either form passes.
						if ("true".equals(jsonObj.optString("Success"))) {

							// getString returns the nested Result as text, which is parsed again
							// into temp. Every getXxx below throws on a missing key, jumping to
							// the parse-error toast and leaving later fields and listeners unset.
							final JSONObject temp = new JSONObject(jsonObj.getString("Result"));
							txt_title.setText(temp.getString("Floor"));
							floor = temp.getString("Floor");
							txt_house_agents.setText("参与经纪人："+temp.getInt("Agents"));
							txt_house_customers.setText("意向客户："+temp.getInt("Customers"));
							txt_house_area_name.setText(temp.getString("AreaName"));
							txt_house_avg_price.setText("均价："+temp.getDouble("AvgPrice")+"元/㎡");
							txt_house_top_commission.setText("最高佣金："+temp.getDouble("TopCommission")+"元/套");
							txt_house_title.setText("最新消息："+StringUtils.toDBC(temp.getString("Title")));
							memoUrl = temp.getString("Memo");
							introduceUrl = temp.getString("Introduce");
							// The value splits on "-" into year, month and a remainder whose first
							// two characters are the day. With fewer than three parts the label
							// keeps its layout text; a remainder shorter than two characters
							// throws into the catch.
							if(!"".equals(temp.getString("Etime").toString()) && temp.getString("Etime").toString() != null){
								String[] strArray = temp.getString("Etime").toString().split("-");
								if(strArray.length >= 3){
									txt_huose_etime.setText("截止时间："+strArray[0]+"."+strArray[1]+"."+strArray[2]
											.substring(0,2));
								}
							}
							url = temp.getString("FloorPic");
							final ImageLoader asyncImageLoader=ImageLoader.getInstance();
							asyncImageLoader.displayImage(url, img_house
									);
							
							// With an empty ManagerTel no listener is set, so tapping the row does
							// nothing.
							if(!"".equals(temp.getString("ManagerTel"))){
								lv_managerTel.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View arg0) {
										// ACTION_DIAL only opens the dialer with the number filled
										// in; the user still places the call.
										Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+temp.optString("ManagerTel")));
										startActivity(intent);
									}
								});
							}
							//配置分享的相关参数
							
							sharePopupWindow = new SharePopupWindowHouse(mController,HouseDetailActivity.this,
									"我在好房购上发现一个很好的楼盘："+floor+"，大家一起去看看吧~", 
									url, floor+"推荐", false, "http://www.house-share.example/m/hui/task.aspx?id="+fid+"&"+"tel="+ac.getProperty("tel"));
							// Reached only when every field above parsed, so a bad response leaves
							// all these taps inert.
							addOnClickListener();
							lv_report_customer.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View arg0) {
									// The temp getters may throw on missing keys; the empty catch
									// makes the tap do nothing then.
									try {
										Intent intent = new Intent(context, ReportCustomerActivity.class);
										intent.putExtra("fid", fid);
										intent.putExtra("areacode", temp.getString("AreaCode"));
										intent.putExtra("floor", temp.getString("Floor"));
										intent.putExtra("Customers",temp.getInt("Customers"));
										intent.putExtra("type", 2);
										startActivity(intent);
									} catch (Exception e) {
									}
								}
							});
							lat = temp.getDouble("Lat");
							lng = temp.getDouble("Lng");
						}
					} catch (Exception e) {
						UIHelper.ToastMessage(context, "解析异常");
					}
				}else{
					UIHelper.ToastMessage(context,getResources().getString(R.string.exception_name));
				}
			}
		};
		// The blocking AppContext call runs off the main thread; finally posts exactly one message
		// whether the call returned or threw AppException.
		new Thread(){
			public void run() {
				Message msg = new Message();
				try { 
					String jsonMsg = ac.getHouseDetails(fid);
					msg.what = 0;
					msg.obj = jsonMsg;
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				}finally{
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	//获取楼盘智能匹配的意向客户数量
	private void HouseSmartMatchCustomerPurposeCount(){

		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				if(msg.what == 0){
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						if ("true".equals(jsonObj.optString("Success"))) {
							// A count of 0 or less leaves the label's layout text.
							if(jsonObj.getInt("Result") > 0)
								txt_customers_num.setText("报备客户("+jsonObj.getInt("Result")+"潜客)");
						}
					} catch (Exception e) {
						UIHelper.ToastMessage(context, "解析异常");
					}
				}else{
					UIHelper.ToastMessage(context,getResources().getString(R.string.exception_name));
				}
			}
		};
		new Thread(){
			public void run() {
				Message msg = new Message();
				try { 
					// The api_key property read from AppContext goes with the listing id.
					String jsonMsg = ac.HouseSmartMatchCustomerPurposeCount(ac.getProperty("api_key"), fid);
					msg.what = 0;
					msg.obj = jsonMsg;
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				}finally{
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	//获取或切换关注状态
	private void HouseAttention(){

		// The same thread-and-Handler pattern; type is read when the reply arrives, and the worker
		// sent it unchanged.
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				if(msg.what == 0){
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						if ("true".equals(jsonObj.optString("Success"))) {
							switch (type) {
							// Initial state query: Result "true" means already followed, so the
							// next tap unfollows.
							case 1:
								if("true".equals(jsonObj.optString("Result"))){
									type  = 3;
									img_attention.setImageDrawable(getResources().getDrawable(R.drawable.lpxq_star));
								}else{
									type = 2;
									img_attention.setImageDrawable(getResources().getDrawable(R.drawable.lpxq_sc));
								}
								// Installed only after the first query succeeds, so the collect
								// row does nothing before that; each tap shows the dialog and
								// sends the current type.
								lv_collect.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View arg0) {
										dialog.show();
										HouseAttention();
									}
								});
								break;
							// Follow reply: only success moves to state 3 and shows the star.
							case 2:
								if("true".equals(jsonObj.optString("Result"))){
									type = 3;
									UIHelper.ToastMessage(context, "已关注，将在动态中推送该楼盘动态");
									img_attention.setImageDrawable(getResources().getDrawable(R.drawable.lpxq_star));
								}else{
									UIHelper.ToastMessage(context, "关注失败");
								}
								break;

							// Unfollow reply: only success moves back to state 2.
							case 3:
								if("true".equals(jsonObj.optString("Result"))){
									type = 2;
									img_attention.setImageDrawable(getResources().getDrawable(R.drawable.lpxq_sc));
									UIHelper.ToastMessage(context, "取消关注成功");
								}else{
									UIHelper.ToastMessage(context, "取消关注失败");
								}
								break;
							}
						}else{
							// On failure type is kept, so the next tap retries the same action;
							// state 1 gets no toast.
							switch (type) {
							case 2:
								UIHelper.ToastMessage(context, "关注失败");
								break;
							case 3:
								UIHelper.ToastMessage(context, "取消关注失败");
								break;
							}
						}
					} catch (Exception e) {
						UIHelper.ToastMessage(context, "解析异常");
					}
				}else{
					UIHelper.ToastMessage(context,getResources().getString(R.string.exception_name));
				}
			}
		};
		new Thread(){
			public void run() {
				Message msg = new Message();
				try { 
					String jsonMsg = ac.HouseAttention(type,ac.getProperty("api_key"), fid);
					msg.what = 0;
					msg.obj = jsonMsg;
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				}finally{
					// Closes the loading dialog from onCreate or from a collect tap before the
					// reply is posted.
					if(dialog.isShowing())
						dialog.dismiss();
					handler.sendMessage(msg);
				}
			}
		}.start();  
	}
}
