/*
 * Collects a new customer's name, phone, price range, up to three house types and up to three
 * areas, then sends them to the server. onCreate wires the views, reads an optional fid extra and,
 * when online, fetches the area list on a worker thread whose Handler builds the area grid.
 * Checked states live in maps reached through the static getIsSelected() of CustomerAddAdapter and
 * CustomerAddCodeAdapter, and addView rebuilds a summary from them after each change. The done
 * button validates input and calls report, which joins the chosen codes and house types, posts
 * them, and finishes with a result on success.
 */
package com.bravofen.broker.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravofen.broker.AppContext;
import com.bravofen.broker.AppException;
import com.bravofen.broker.AppManager;
import com.bravofen.broker.R;
import com.bravofen.broker.adapter.CustomerAddAdapter;
import com.bravofen.broker.adapter.CustomerAddCodeAdapter;
import com.bravofen.broker.base.BaseActivity;
import com.bravofen.broker.bean.AreaBean;
import com.bravofen.broker.bean.ReturnIntBean;
import com.bravofen.broker.utils.UIHelper;
import com.bravofen.broker.utils.Utils;
import com.bravofen.broker.widget.LoadingDialog;
import com.bravofen.broker.widget.WordWrapView;
import com.edmodo.rangebar.RangeBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**添加客户
 * 
 */
public class AddCustomerActivity extends BaseActivity implements View.OnClickListener {
	private Context context;
	private EditText edt_name,edt_phone;
	private Button btn_back,btn_done,btn_address_book;
	private TextView txt_title,txt_done;
	private ImageView img_back;
	private GridView gv_area,gv_houseType;
	
	private LinearLayout lv_shrink,lv_rabgebar;
	private TextView txt_skBar;
	private RangeBar skBar_customer;
	
	private LoadingDialog dialog;
	String name,tel;
	StringBuffer area,houseType;
	/**
	 * Index 0 means no limit; indices match the house-type grid positions and the keys of
	 * CustomerAddAdapter.getIsSelected(), and the names themselves are what report sends.
	 */
	String[] houseTypeNames={"不限","一室","二室","三室","四室","其他"};
	CustomerAddAdapter customerAddAdapter;
	CustomerAddCodeAdapter customerAddCodeAdapter;
	
	/**
	 * Position 0 is a local "不限" entry with code 000000 and server areas follow, so list indices
	 * line up with area grid positions and selection map keys.
	 */
	List<AreaBean> list;//存放所有区域
	/**
	 * Counts of checked items, kept by the grid click handlers, which refuse a new check once a
	 * count reaches 3.
	 */
	int houseTypeNum,codeNum;//所选户型和区域数量
	WordWrapView wordWrapView;//自动换行的layout
	ImageView img_shrink;
	private RelativeLayout rv_shrink;
	TextView txt_shrink;
	/**
	 * Stays empty until the range bar moves, then holds "low-high", and is sent as is.
	 */
	String price ="";
	/**
	 * Stays 0 when the launching intent carries no fid.
	 */
	int fid=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_customer);
		initView();
		try {
			// getExtras() returns null when no extras were passed; the empty catch then leaves fid
			// at 0.
			fid=getIntent().getExtras().getInt("fid");
		} catch (Exception e) {
		}
		
		btn_back.setOnClickListener(this);
		btn_done.setOnClickListener(this);
		btn_address_book.setOnClickListener(this);
		
		//伸缩
		rv_shrink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only VISIBLE and GONE are handled, so the panel toggles between those two and
				// the arrow follows.
				switch (lv_shrink.getVisibility()) {
				case View.VISIBLE:
					lv_shrink.setVisibility(View.GONE);
					img_shrink.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up_hui));
					break;

				case View.GONE:
					lv_shrink.setVisibility(View.VISIBLE);
					img_shrink.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down_hui));
					break;
				}
			}
		});
		
		//拖动条
		skBar_customer.setTickHeight(0);
		skBar_customer.setBarWeight(11);
		skBar_customer.setConnectingLineWeight(7);
		skBar_customer.setBarColor(context.getResources().getColor(R.color.txt_log1));
		skBar_customer.setConnectingLineColor(context.getResources().getColor(R.color.txt_log));
		skBar_customer.setThumbColorNormal(context.getResources().getColor(R.color.txt_log));
		skBar_customer.setThumbColorPressed(context.getResources().getColor(R.color.txt_log));
		skBar_customer.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
			@Override
			public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex) {
				// Integer math centres the price label between the thumbs, shifted left 100 px:
				// width 810 gives step 10, and thumbs 2 and 6 give 4*10/2 + 10*2 - 100 = -60.
				double left=(rightThumbIndex-leftThumbIndex)*(rangeBar.getWidth()/81)/2+rangeBar.getWidth()/81*leftThumbIndex-100;
				// Index i maps to (i+4)*500, so index 0 is 2000 and thumbs 2 and 6 give
				// "3000-5000".
				price=(leftThumbIndex+4)*500+"-"+(rightThumbIndex+4)*500;
				txt_skBar.setText("￥"+(leftThumbIndex+4)*500+"-￥"+(rightThumbIndex+4)*500);
				LinearLayout.LayoutParams rbLayoutParams=(LinearLayout.LayoutParams)lv_rabgebar.getLayoutParams();
				rbLayoutParams.setMargins((int)left, 0, 0, 0);
				lv_rabgebar.setLayoutParams(rbLayoutParams);
				addView();
			}
		});
		
		//户型选择
		customerAddAdapter=new CustomerAddAdapter(context, houseTypeNames);
		gv_houseType.setAdapter(customerAddAdapter);
		gv_houseType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				CustomerAddAdapter.Holder holder=(CustomerAddAdapter.Holder)view.getTag();
				//选择不限则取消原来所选的
				if(position==0){
					// Choosing the no-limit cell clears every other house type; the count is reset
					// only when something was cleared and is then raised by the toggle below.
					for(int i=1;i<houseTypeNames.length;i++){
						if(CustomerAddAdapter.getIsSelected().get(i)){
							CustomerAddAdapter.getIsSelected().put(i, false);
							houseTypeNum=0;
						}
					}
					customerAddAdapter.notifyDataSetChanged();
				}
				else{//选择其他则取消不限
					// Choosing a real type drops the no-limit cell and its share of the count.
					if(CustomerAddAdapter.getIsSelected().get(0)){
						CustomerAddAdapter.getIsSelected().put(0, false);
						customerAddAdapter.notifyDataSetChanged();
						houseTypeNum--;
					}
				}
				addView();
				// Unchecking is always allowed; checking a fourth item is refused with a toast,
				// e.g. with three chosen a tap on a fourth leaves the map unchanged.
				if(!holder.cb_name.isChecked()&&houseTypeNum>=3){
					UIHelper.ToastMessage(context, "您选择的户型够多了");
				}else{
					holder.cb_name.toggle();
					// Writes the new state back to the shared map that addView and report read.
					CustomerAddAdapter.getIsSelected().put(position,holder.cb_name.isChecked());
					if(holder.cb_name.isChecked()){
						houseTypeNum++;
					}else{
						houseTypeNum--;
					}
					addView();
				}
			}
		});
		
		// Without a network the area grid never gets an adapter, so customerAddCodeAdapter stays
		// null and report sends an empty area list.
		if (!Utils.isNetworkConnected(this)) {// 判断有没有网络
			UIHelper.ToastMessage(context, getResources().getString(R.string.connected));
		}else{
			getAreaList();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Tests resultCode rather than requestCode; spaces are stripped from the contact's phone
		// so a number written in spaced groups can pass the 11-character check.
		if(resultCode==ReturnIntBean.RETURN_CONTACTS){
			edt_name.setText(data.getExtras().getString("name"));
			edt_phone.setText(data.getExtras().getString("phone").replace(" ", ""));
		}
	}
	
	/**添加布局
	 * 添加布局
	 */
	void addView() {
		// Rebuilt from scratch each time, in the order price text, areas, house types.
		wordWrapView.removeAllViews();
		txt_shrink.setVisibility(View.GONE);
		// The price label is added only while txt_skBar has text.
		if(!"".equals(txt_skBar.getText().toString())){
			TextView txt=new TextView(this);
			txt.setText(txt_skBar.getText());
			txt.setTextColor(context.getResources().getColor(R.color.white));
			wordWrapView.addView(txt);
		}
		
		//把已点击的内容添加入布局
		if(customerAddCodeAdapter!=null){
			HashMap<Integer, Boolean> map=CustomerAddCodeAdapter.getIsSelected();
			// Walks keys 0 to size-1, so the map's keys must be contiguous and match list indices.
			for(int i=0;i<map.size();i++){
				if(map.get(i)){
					TextView txt=new TextView(this);
					txt.setText(list.get(i).getAreaName());
					txt.setTextColor(context.getResources().getColor(R.color.white));
					wordWrapView.addView(txt);
				}
			}
		}
		HashMap<Integer, Boolean> houseTypeMap=CustomerAddAdapter.getIsSelected();
		for(int i=0;i<houseTypeMap.size();i++){
			if(houseTypeMap.get(i)){
				TextView txt=new TextView(this);
				txt.setText(houseTypeNames[i]);
				txt.setTextColor(context.getResources().getColor(R.color.white));
				wordWrapView.addView(txt);
			}
		}
	}
	
	/**初始化组建
	 * 初始化组建
	 */
	void initView() {
		// context must be set first because the dialog, adapters and listeners created afterwards
		// in onCreate use it.
		context=this;
		dialog = new LoadingDialog(context);
		txt_title=(TextView)findViewById(R.id.txt_title);
		img_back=(ImageView)findViewById(R.id.img_back);
		btn_back=(Button)findViewById(R.id.btn_back);
		txt_done=(TextView)findViewById(R.id.txt_done);
		btn_done=(Button)findViewById(R.id.btn_done);
		
		txt_title.setText("添加客户");
		txt_done.setText("完成");
		img_back.setVisibility(View.VISIBLE);
		edt_name=(EditText)findViewById(R.id.edt_name);
		edt_phone=(EditText)findViewById(R.id.edt_phone);
		
		txt_skBar=(TextView)findViewById(R.id.txt_skBar);
		skBar_customer=(RangeBar)findViewById(R.id.skBar_customer);
		
		rv_shrink=(RelativeLayout)findViewById(R.id.rv_shrink);
		lv_shrink=(LinearLayout)findViewById(R.id.lv_shrink);
		btn_address_book=(Button)findViewById(R.id.btn_address_book);
		lv_rabgebar=(LinearLayout)findViewById(R.id.lv_rabgebar);
		wordWrapView=(WordWrapView)findViewById(R.id.view_wordwrap);
		
		gv_area=(GridView)findViewById(R.id.gv_area);
		gv_houseType=(GridView)findViewById(R.id.gv_houseType);
		img_shrink=(ImageView)findViewById(R.id.img_shrink);
		txt_shrink=(TextView)findViewById(R.id.txt_shrink);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_back:
			AppManager.getAppManager().finishActivity();
			break;
		case R.id.btn_done:
			name=edt_name.getText().toString();
			// Checks run in order and the first failure toasts and returns: name non-empty, at
			// most 4 characters, only characters from U+4E00 to U+9FA5; phone non-empty and
			// exactly 11 characters, with no digit check.
			if("".equals(name)){
				UIHelper.ToastMessage(context, "客户姓名不能为空");
				return;
			}
			if(name.length()>4){
				UIHelper.ToastMessage(context, "客户姓名不能超过4个字");
				return;
			}
			if(!name.matches("[\u4e00-\u9fa5]*")){
				UIHelper.ToastMessage(context, "客户姓名必须是中文名字");
				return;
			}
			tel=edt_phone.getText().toString();
			if("".equals(tel)){
				UIHelper.ToastMessage(context, "手机号码不能为空");
				return;
			}
			if(tel.length()!=11){
				UIHelper.ToastMessage(context, "手机号码位数不对");
				return;
			}
			if (!Utils.isNetworkConnected(this)) {// 判断有没有网络
				UIHelper.ToastMessage(context, getResources().getString(R.string.connected));
			}else{
				// The dialog shown here is dismissed in report's worker thread finally block.
				dialog.show();
				report();
			}
			
			break;
		case R.id.btn_address_book:
			intent=new Intent(context, ContactsActivity.class);
			startActivityForResult(intent, ReturnIntBean.RETURN_CONTACTS);
			break;
		}
	}

	/**获取区域列表
	 */
	private void getAreaList() {
		// Created on the main thread, so handleMessage runs there and can build the grid and show
		// toasts; message what 0 carries the response text, -1 an AppException.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				
				if (msg.what == 0) {
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						if ("true".equals(jsonObj.optString("Success"))) {
							// Result holds the areas as a JSON array string; any parse or
							// missing-key error lands in the catch and shows a toast.
							JSONArray jsonArray = new JSONArray(jsonObj.getString("Result"));
							list=new ArrayList<AreaBean>();
							if(jsonArray.length()>=0){
								// The no-limit entry is added before the server areas so that it
								// sits at position 0.
								AreaBean area=new AreaBean();
								area.setAreaName("不限");
								area.setAreaCode("000000");
								list.add(area);
								for(int i=0;i<jsonArray.length();i++){
									JSONObject temp = jsonArray.getJSONObject(i);
									area=new AreaBean();
									area.setAid(temp.getString("Aid"));
									area.setAreaCode(temp.getString("AreaCode"));
									area.setAreaName(temp.getString("AreaName"));
									area.setAreaLevel(temp.getInt("AreaLevel"));
									area.setAreaShow(temp.getString("AreaShow"));
									area.setSitePrefix(temp.getString("SitePrefix"));
									list.add(area);
								}
								customerAddCodeAdapter=new CustomerAddCodeAdapter(context, list);
								gv_area.setAdapter(customerAddCodeAdapter);
								gv_area.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
										CustomerAddCodeAdapter.Holder holder=(CustomerAddCodeAdapter.Holder)view.getTag();
										//选择不限则取消原来所选的
										if(position==0){
											for(int i=1;i<list.size();i++){
												if(CustomerAddCodeAdapter.getIsSelected().get(i)){
													CustomerAddCodeAdapter.getIsSelected().put(i, false);
												}
											}
											// After clearing the others the count restarts from
											// the no-limit cell alone; e.g. with areas 3 and 5
											// checked, a tap on position 0 clears both, sets
											// codeNum to 0, and the toggle below checks it, making
											// 1.
											codeNum=CustomerAddCodeAdapter.getIsSelected().get(0)?1:0;
											customerAddCodeAdapter.notifyDataSetChanged();
										}
										else{//选择其他则取消不限
											if(CustomerAddCodeAdapter.getIsSelected().get(0)){
												CustomerAddCodeAdapter.getIsSelected().put(0, false);
												customerAddCodeAdapter.notifyDataSetChanged();
												codeNum--;
											}
										}
										
										// Same three-item cap as the house types: only a new check
										// is refused.
										if(!holder.cb_name.isChecked()&&codeNum>=3){
											UIHelper.ToastMessage(context, "您选择的区域够多了");
										}else{
											holder.cb_name.toggle();
											CustomerAddCodeAdapter.getIsSelected().put(position,holder.cb_name.isChecked());
											if(holder.cb_name.isChecked()){
												codeNum++;
											}else{
												codeNum--;
											}
											addView();
										}
									}
								});
							}
						}
					} catch (Exception e) {
						UIHelper.ToastMessage(context, "解析异常");
					}
				} else {
					UIHelper.ToastMessage(context, getResources().getString(R.string.exception_name));
				}
			}
		};
		
		// The network request runs off the main thread, using the areacode property stored in
		// AppContext.
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					AppContext ac = (AppContext) context.getApplicationContext();
					String jsonMsg = ac.getAreaList(ac.getProperty("areacode"));
					msg.what = 0;
					msg.obj = jsonMsg;
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				} finally {
					// In finally so the dialog closes and the handler gets a message whether or
					// not the request threw AppException.
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					handler.sendMessage(msg);// 发送信息
				}
			}
		}.start();
	}
	
	/**添加自己的客户
	 * 添加自己的客户
	 */
	private void report() {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				
				if (msg.what == 0) {
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						if ("true".equals(jsonObj.optString("Success"))) {
							UIHelper.ToastMessage(context, "添加成功");
							Intent intent=new Intent();
							// The result is set before finishing so the calling screen receives
							// RETURN_ADD_CUSTOMER.
							setResult(ReturnIntBean.RETURN_ADD_CUSTOMER, intent);
							AppManager.getAppManager().finishActivity();
						} else {
							// On a failed response the server's Message text is shown and the
							// screen stays open for another try.
							UIHelper.ToastMessage(context, jsonObj.optString("Message"));
						}
					} catch (Exception e) {
						UIHelper.ToastMessage(context, "解析异常");
					}
				} else {
					UIHelper.ToastMessage(context, getResources().getString(R.string.exception_name));
				}
			}
		};
		
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					AppContext ac = (AppContext) getApplication();
					// Area codes are collected only once the area list has loaded and its adapter
					// exists.
					if(customerAddCodeAdapter!=null){
						HashMap<Integer, Boolean> map=CustomerAddCodeAdapter.getIsSelected();
						area=new StringBuffer();
						for(int i=0;i<map.size();i++){
							if(map.get(i)){
								// Codes are comma-joined without a leading comma, e.g. checked
								// codes A and B give "A,B".
								if(area.length()==0){
									area.append(list.get(i).getAreaCode());
								}
								else{
									area.append(","+list.get(i).getAreaCode());
								}
							}
						}
					}
					
					HashMap<Integer, Boolean> houseTypeMap = CustomerAddAdapter.getIsSelected();
					// Chosen house-type names are joined the same way, e.g. 一室 and 三室 give
					// "一室,三室", or an empty string when none is checked.
					houseType=new StringBuffer();
					for (int i = 0; i < houseTypeMap.size(); i++) {
						if (houseTypeMap.get(i)) {
							if(houseType.length()==0){
								houseType.append(houseTypeNames[i]);
							}
							else{
								houseType.append(","+houseTypeNames[i]);
							}
						}
					}
					// 区域列表未加载时没有所选区域
					String areaCodes = area == null ? "" : area.toString();
					// Sends api_key, phone, name, the stored areacode, fid, price (empty if the
					// bar was never moved), the joined area codes and the joined house types.
					String jsonMsg = ac.report(ac.getProperty("api_key"), tel, name, ac.getProperty("areacode"), fid, price, areaCodes, houseType.toString());
					msg.what = 0;
					msg.obj = jsonMsg;
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				} finally {
					// Same pattern as getAreaList: the dialog closes and the handler is always
					// notified.
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					handler.sendMessage(msg);// 发送信息
				}
			}
		}.start();
	}
}
