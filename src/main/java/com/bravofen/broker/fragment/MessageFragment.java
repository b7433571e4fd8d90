/*
 * Shows a paged, pull-to-refresh list of messages fetched through AppContext on a worker thread,
 * filtered by a type picked from a drop-down popup under the title. Every trigger (first display,
 * a type pick, pull down, pull up, or a detail screen returning result code 1) adjusts the shared
 * type and pageIndex and then calls getMessageList. getMessageList stamps each request with the
 * loads counter, so only the newest response's Handler appends rows to the shared list and
 * notifies the adapter. pageIndex is stepped back when a later page comes back empty or fails, so
 * the same page is asked for again.
 */
package com.bravofen.broker.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravofen.broker.AppContext;
import com.bravofen.broker.AppException;
import com.bravofen.broker.R;
import com.bravofen.broker.adapter.MessageAdapter;
import com.bravofen.broker.bean.MessageBean;
import com.bravofen.broker.ui.MessageDetailActivity;
import com.bravofen.broker.utils.UIHelper;
import com.bravofen.broker.utils.Utils;
import com.bravofen.broker.widget.LoadingDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageFragment extends Fragment implements View.OnClickListener,PullToRefreshBase.OnRefreshListener2 {
	private Context context;
	private MessageAdapter messageAdapter;
	PullToRefreshListView lv_message;
	private LinearLayout lv_title;
	private TextView txt_title;
	private List<MessageBean> list;
	private LoadingDialog dialog;
	PopupWindow pop;
	/**
	 * type is the category sent with each request and is set to 0–4 by the popup rows; pageIndex
	 * starts at 1.
	 */
	int type = 0,  // 类型
			pageIndex = 1,  //页码 
			pageSize = 20;  //每页条数
	int loads = 0;  // 请求次数，只采用最后一次请求的结果

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.fragment_message_index, null);
		
		initView(layout);
		// context is assigned after initView, which does not use it.
		context = getActivity();
		dialog = new LoadingDialog(context);
		list = new ArrayList<MessageBean>();
		messageAdapter = new MessageAdapter( context,list);
		lv_message.setAdapter(messageAdapter);
		// BOTH enables pull down, which reloads page 1, and pull up, which loads the next page;
		// the labels below are set only for the pull-up loading layout.
		lv_message.setMode(PullToRefreshBase.Mode.BOTH);
		lv_message.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载");
		lv_message.getLoadingLayoutProxy(false, true).setRefreshingLabel("加载中...");
		lv_message.getLoadingLayoutProxy(false, true).setReleaseLabel("放开加载");
		lv_message.setOnRefreshListener(this);
		lv_message.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 跳转到消息详情
				Intent intent = new Intent(context,MessageDetailActivity.class);
				// List positions are one ahead of adapter indexes, so the row at list position 1
				// is adapter item 0.
				intent.putExtra("id", messageAdapter.getItem(position - 1).getId());
				intent.putExtra("isRead", messageAdapter.getItem(position - 1).getIsRead());
				// Unread messages are opened for a result so that onActivityResult can reload the
				// list when the detail screen returns result code 1.
				if (messageAdapter.getItem(position - 1).getIsRead() == 0) {
					startActivityForResult(intent, 1);
				}else {
					startActivity(intent);
				}
				
			} 
			
		});
		
		View view = inflater.inflate(R.layout.ppw_message, null);
		LinearLayout lv_ppw_type_0 = (LinearLayout) view.findViewById(R.id.lv_ppw_type_0);
		LinearLayout lv_ppw_type_1 = (LinearLayout) view.findViewById(R.id.lv_ppw_type_1);
		LinearLayout lv_ppw_type_2 = (LinearLayout) view.findViewById(R.id.lv_ppw_type_2);
		LinearLayout lv_ppw_type_3 = (LinearLayout) view.findViewById(R.id.lv_ppw_type_3);
		LinearLayout lv_ppw_type_4 = (LinearLayout) view.findViewById(R.id.lv_ppw_type_4);
		lv_ppw_type_0.setOnClickListener(this);
		lv_ppw_type_1.setOnClickListener(this);
		lv_ppw_type_2.setOnClickListener(this);
		lv_ppw_type_3.setOnClickListener(this);
		lv_ppw_type_4.setOnClickListener(this);
		pop = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, false);
		pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setFocusable(true);  
		// Any key event reaching the popup view closes it; returning false leaves the event
		// unconsumed.
		view.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				pop.dismiss();
				return false;
			}
		});
		lv_title.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (pop.isShowing() ) {
					pop.dismiss();
				}else {
					pop.showAsDropDown(v);
				}
			}
		});
		// 判断是否有网络
		if (!Utils.isNetworkConnected(getActivity())) {
			UIHelper.ToastMessage(context, getResources().getString(R.string.connected));
		}else {
			dialog.show();
			getMessageList();
		}
		
		
		return layout;
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads the current type from page 1, replacing all rows.
		if (resultCode == 1) {
			// 刷新数据
			pageIndex = 1; //页码 
			list.clear();
			messageAdapter.notifyDataSetChanged();
			getMessageList();
			
		}
		
	}


	@Override
	public void onClick(View view) {
		// The dialog is dismissed by the worker thread when the request ends.
		dialog.show();
		switch (view.getId()) {
		case R.id.lv_ppw_type_0:
			txt_title.setText( getResources().getString(R.string.message_ppw_tpye_0));
			type = 0;
			break;
		case R.id.lv_ppw_type_1:
			txt_title.setText( getResources().getString(R.string.message_ppw_tpye_1));
			type = 1;
			break;
		case R.id.lv_ppw_type_2:
			txt_title.setText( getResources().getString(R.string.message_ppw_tpye_2));
			type = 2;
			break;
		case R.id.lv_ppw_type_3:
			txt_title.setText( getResources().getString(R.string.message_ppw_tpye_3));
			type = 3;
			break;
		case R.id.lv_ppw_type_4:
			txt_title.setText( getResources().getString(R.string.message_ppw_tpye_4));
			type = 4;
			break;
		}
		// Clearing first makes page 1 of the new type replace the old rows instead of being
		// appended to them.
		list.clear();
		messageAdapter.notifyDataSetChanged();
		pageIndex = 1; //页码 
		getMessageList();
		if (pop.isShowing()) {
			pop.dismiss();
		}
		
	}

	/**
	 * 初始化布局
	 */
	void initView(LinearLayout layout) {

		txt_title = (TextView) layout.findViewById(R.id.txt_title);
		txt_title.setText("所有动态");
		lv_message = (PullToRefreshListView) layout.findViewById(R.id.lv_message);
		lv_title = (LinearLayout) layout.findViewById(R.id.lv_title);
	
	}

	private void getMessageList() {

		// Example: the type 0 request holds load 1; picking type 2 before it returns makes loads
		// 2, so the type 0 response is dropped below.
		final int load = ++loads;
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// 之后又发起了请求（换类型或刷新），丢弃这次的结果
				if (load != loads) {
					return;
				}
				// Only the accepted response stops the refresh indicator; a dropped one leaves it
				// to the newer request.
				if(lv_message.isRefreshing()){
					lv_message.onRefreshComplete();
				}
				

				if (msg.what == 0) {
					
					try {
						JSONObject jsonObj = new JSONObject(msg.obj.toString());						
						// optString also turns a JSON boolean true into "true"; a response without
						// success leaves the list as it is.
						if ("true".equals(jsonObj.optString("Success"))) {
							JSONArray jsonArray = new JSONArray(jsonObj.getString("Result"));
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject temp = jsonArray.getJSONObject(i);
								MessageBean messageBean = new MessageBean();
								messageBean.setId(temp.getInt("Id"));
								messageBean.setTitle(temp.getString("Title"));
								messageBean.setContent(temp.getString("Content"));
								messageBean.setSendTime(temp.getString("SendTime"));
								messageBean.setIsRead(temp.getInt("IsRead"));
								list.add(messageBean);
							}
							// 下一页没有数据时退回页码，下次上拉重新加载这一页
							if (jsonArray.length() == 0 && pageIndex > 1) {
								pageIndex--;
							}
							messageAdapter.notifyDataSetChanged();
							
							
						}

					} catch (Exception e) {

						// A parse failure only shows a toast; pageIndex is left as it was.
						UIHelper.ToastMessage(context, "解析异常");
					}

				} else {
					// 加载下一页失败时退回页码，下次上拉重新加载这一页
					if (pageIndex > 1) {
						pageIndex--;
					}
					UIHelper.ToastMessage(context, context.getResources().getString(R.string.exception_name));
				}
			}

		};

		// The network call runs off the main thread; the finally block always closes the dialog
		// and posts the message, whether the call returned or threw AppException.
		new Thread() {
			public void run() {
				Message msg = new Message();
				String jsonMsg;
				try {
					AppContext ac = (AppContext) context.getApplicationContext();
					// The api_key property from AppContext is sent with every request, along with
					// the current type and page.
					jsonMsg = ac.getMessageList(ac.getProperty("api_key"),type, pageIndex, pageSize);
					msg.what = 0; 
					msg.obj = jsonMsg;
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				}finally{
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						handler.sendMessage(msg);
					}				
				
			}
		}.start();

	
	}


	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// Pull down always starts again from page 1 with an empty list.
		pageIndex = 1; //页码 
		list.clear();
		messageAdapter.notifyDataSetChanged();
		getMessageList();
	}


	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// Pull up appends the next page; the handler undoes this step when that page is empty or
		// fails.
		pageIndex ++;
		getMessageList();
	}


}
