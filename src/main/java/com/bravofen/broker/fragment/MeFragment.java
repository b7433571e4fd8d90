/*
 * A user profile screen that loads the agent's details from the server into text rows and lets the
 * user change city, area, store, phone, password and avatar, share an invite link, or log out.
 * onCreateView inflates and binds the views, then starts getAgentInfo. Only a successful load
 * calls setOnClick, so most rows are inert until then. Each server call runs on a plain Thread and
 * posts a Message, what 0 carrying the JSON string and -1 carrying the exception, to a Handler
 * that updates views on the UI thread. Results from child activities come back through
 * onActivityResult, which chains camera or gallery into crop and then into uploadHead.
 */
package com.bravofen.broker.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravofen.broker.AppContext;
import com.bravofen.broker.AppException;
import com.bravofen.broker.AppManager;
import com.bravofen.broker.R;
import com.bravofen.broker.api.ApiClient;
import com.bravofen.broker.bean.ConfigBean;
import com.bravofen.broker.bean.Parameter;
import com.bravofen.broker.bean.ReturnIntBean;
import com.bravofen.broker.ui.AreaActivity;
import com.bravofen.broker.ui.BindStoreActivity;
import com.bravofen.broker.ui.CityListActivity;
import com.bravofen.broker.ui.FindPhoneActivity;
import com.bravofen.broker.ui.LoginActivity;
import com.bravofen.broker.ui.SettingActivity;
import com.bravofen.broker.ui.UpdatePwdActivity;
import com.bravofen.broker.utils.HttpUtils;
import com.bravofen.broker.utils.UIHelper;
import com.bravofen.broker.utils.Utils;
import com.bravofen.broker.widget.ActionSheet;
import com.bravofen.broker.widget.LoadingDialog;
import com.bravofen.broker.widget.SharePopupWindow;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MeFragment extends Fragment implements View.OnClickListener {
	
	private Context context;
	private LoadingDialog dialog;
	private TextView txt_real_name,txt_phone,txt_area_name,txt_area,txt_store_name,txt_title;
	private RelativeLayout rv_area,rv_store,rv_city,rv_update_pwd,rv_phone;
	
	private Button btn_done,btn_exit;
	private ImageView img_head,img_done;
	private RelativeLayout rv_share;
	
	AppContext ac;
	/**
	 * Selections waiting to be sent by changeArea; areacode is also refreshed by getAgentInfo so
	 * an area-only change keeps the current city code.
	 */
	String areacode = "",areacodeName = "",area = "",areaName = "",storeName = "";
	SharePopupWindow sharePopupWindow;
	
	/**
	 * Used both to build the share popup and to look up the SSO handler that must receive activity
	 * results for share authorization.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	
	/**
	 * Request codes for the avatar flow; onActivityResult reads them only when the child returned
	 * RESULT_OK.
	 */
	private static final int PHOTO_REQUEST_TAKEPHOTO = 1;// 拍照
	private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
	private static final int PHOTO_REQUEST_CUT = 3;// 结果
	/**
	 * The name is fixed when the fragment is constructed, so the camera writes to this one file
	 * and the crop step reads it back through the same Uri.
	 */
	private File tempFile = new File(Environment.getExternalStorageDirectory(),
			getPhotoFileName());
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// The quoted 'IMG' is literal text, giving names of the form IMG_yyyyMMdd_HHmmss.jpg.
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	ActionSheet.ActionSheetListener actionListener = new ActionSheet.ActionSheetListener() {
		@SuppressLint("NewApi")
		@Override
		public void onOtherButtonClick(ActionSheet actionSheet, int index) {
			// Index follows the order of setOnClick's other-button titles: 0 is take photo, 1 is
			// pick from album.
			switch (index) {
			case 0:
				try {
					// 启动MediaStore来获取相片
					Intent cameraintent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// With EXTRA_OUTPUT set the full image goes to tempFile, so the TAKEPHOTO
					// result needs no Intent data.
					cameraintent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(tempFile));
					startActivityForResult(cameraintent,
							PHOTO_REQUEST_TAKEPHOTO);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 1:
				try {
					//相册
					Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
					getAlbum.setType("image/*");
					// If no gallery app exists the exception is swallowed and nothing happens.
					startActivityForResult(getAlbum, PHOTO_REQUEST_GALLERY);
				} catch (ActivityNotFoundException e) {
				}
				break;
			}
		}
		@Override
		public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
			
		}
	};
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The layout root is a LinearLayout because initView takes that type.
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_me, null);
		context = this.getActivity();
		ac = (AppContext) context.getApplicationContext();
		initView(layout);
		dialog = new LoadingDialog(context);
		txt_title.setText("我");
		// Logout is wired here rather than in setOnClick, so it works even when the profile fails
		// to load.
		btn_exit.setOnClickListener(this);
		
		// Without a network the profile is never fetched, and setOnClick is never reached in this
		// fragment's lifetime.
		if(!Utils.isNetworkConnected(this.getActivity())){
			UIHelper.ToastMessage(context, getResources().getString(R.string.connected));
		}else{
			dialog.show();
			getAgentInfo();
		}
		
		return layout;
	}
	
	void setOnClick(){
		rv_share.setOnClickListener(this);
		rv_phone.setOnClickListener(this);
		rv_area.setOnClickListener(this);
		rv_store.setOnClickListener(this);
		btn_done.setOnClickListener(this);
		img_head.setOnClickListener(this);
		rv_city.setOnClickListener(this);
		rv_update_pwd.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_head:
			// The theme is set on the host context before the builder runs so the sheet picks up
			// this style.
			context.setTheme(R.style.ActionSheetStyleIOS7);
			ActionSheet
					.createBuilder(context,
							getActivity().getSupportFragmentManager())
					.setCancelButtonTitle("取消")
					.setOtherButtonTitles("拍照", "从相册选择").setCancelableOnTouchOutside(true)
					.setListener(actionListener).show();
			break;
		case R.id.rv_phone:
			Intent in3 = new Intent(context, FindPhoneActivity.class);
			startActivityForResult(in3, ReturnIntBean.RETURN_PHONE);
			break;
		case R.id.rv_city:
			Intent in2 = new Intent(context, CityListActivity.class);
			startActivityForResult(in2, ReturnIntBean.RETURN_CITY);
			break;
		case R.id.rv_area://地区
			Intent in1 = new Intent(context, AreaActivity.class);
			// Request code 0 is not checked; AreaActivity's reply is recognised by its result code
			// RETURN_AREA.
			startActivityForResult(in1, 0);
			break;
		case R.id.rv_store://门店绑定
			Intent in = new Intent(context, BindStoreActivity.class);
			// The current full store name, not the shortened text shown, is passed to the binding
			// screen.
			in.putExtra("storeName", storeName);
			startActivityForResult(in, ReturnIntBean.RETURN_STORE);
			break;
		case R.id.rv_share:
			// The link embeds the "tel" property that getAgentInfo saves; since this row is
			// clickable only after that load, the number is normally present.
			sharePopupWindow = new SharePopupWindow(mController,this.getActivity(),"http://share.broker.example/m/app/index.html?tel="+ac.getProperty("tel")+"安居宝经纪人，你也可以年薪百万!", null,"安居宝",false);
			sharePopupWindow.show();
			break;
		case R.id.btn_done:
			Intent in5 = new Intent(context, SettingActivity.class);
			startActivity(in5);
			break;
		case R.id.rv_update_pwd:
			Intent in6 = new Intent(context, UpdatePwdActivity.class);
			startActivity(in6);
			break;
		case R.id.btn_exit:
			AppContext ac = (AppContext) context.getApplicationContext();
			// Removing api_key logs the user out for every later call that reads it; LoginActivity
			// is started before all activities are finished so the app is not left without a
			// screen.
			ac.removeProperty("api_key");
			Intent in7 = new Intent(context, LoginActivity.class);
			startActivity(in7);
			AppManager.getAppManager().finishAllActivity();
			break;
		default:
			break;
		}
	}

	void initView(LinearLayout layout){
		txt_title = (TextView) layout.findViewById(R.id.txt_title);
		txt_real_name = (TextView) layout.findViewById(R.id.txt_real_name);
		txt_phone = (TextView) layout.findViewById(R.id.txt_phone);
		txt_area_name = (TextView) layout.findViewById(R.id.txt_area_name);
		txt_area = (TextView) layout.findViewById(R.id.txt_area);
		txt_store_name = (TextView) layout.findViewById(R.id.txt_store_name);
		btn_done = (Button) layout.findViewById(R.id.btn_done);
		rv_share = (RelativeLayout) layout.findViewById(R.id.rv_share);
		img_done = (ImageView) layout.findViewById(R.id.img_done);
		img_done.setVisibility(View.VISIBLE);
		img_done.setBackgroundDrawable(getResources().getDrawable(R.drawable.setup));
		btn_exit = (Button) layout.findViewById(R.id.btn_exit);
		img_head = (ImageView) layout.findViewById(R.id.img_head);
		
		rv_phone = (RelativeLayout) layout.findViewById(R.id.rv_phone);
		rv_area = (RelativeLayout) layout.findViewById(R.id.rv_area);
		rv_store = (RelativeLayout) layout.findViewById(R.id.rv_store);
		rv_city = (RelativeLayout) layout.findViewById(R.id.rv_city);
		rv_update_pwd = (RelativeLayout) layout.findViewById(R.id.rv_update_pwd);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are offered to the share SSO handler first; the switch below still runs for
		// every result.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		// The branch is chosen by resultCode: RESULT_OK means an avatar step, while the
		// ReturnIntBean values are result codes set by the child screens.
		switch (resultCode) {
		case Activity.RESULT_OK:
			switch (requestCode) {
			case PHOTO_REQUEST_TAKEPHOTO:
				// Camera output already sits in tempFile, so its Uri is handed straight to
				// cropping.
				startPhotoZoom(Uri.fromFile(tempFile));
				break;
			case PHOTO_REQUEST_GALLERY:
				// 从相册返回的数据
				if (data != null) {
						startPhotoZoom(data.getData());
				}
				break;
			case PHOTO_REQUEST_CUT:
				// 从剪切图片返回的数据
				if (data != null) {
					Bundle extras = data.getExtras();
					if(extras != null){
						// The crop intent asked for return-data, so the cropped 300x300 bitmap
						// arrives in the "data" extra.
						Bitmap bitmap = extras.getParcelable("data");
						// 上传裁剪后的头像
						if(bitmap != null){
							dialog.show();
							uploadHead(bitmap);
						}
					}
				}
				break;
			}
			break;
		case ReturnIntBean.RETURN_AREA:
			area = data.getExtras().getString("area");
			areaName = data.getExtras().getString("areaName");
			
			if(!Utils.isNetworkConnected(this.getActivity())){
				UIHelper.ToastMessage(context, getResources().getString(R.string.connected));
			}else{
				dialog.show();
				changeArea();
			}
			
			break;
		case ReturnIntBean.RETURN_CITY:
			// Picking a new city clears the area, so changeArea sends the new city code with an
			// empty area and the area row is blanked.
			area = "";
			areaName = "";
			areacode = data.getExtras().getString("areacode");
			areacodeName = data.getExtras().getString("areacodeName");
			
			if(!Utils.isNetworkConnected(this.getActivity())){
				UIHelper.ToastMessage(context, getResources().getString(R.string.connected));
			}else{
				dialog.show();
				changeArea();
			}
			
			break;
		case ReturnIntBean.RETURN_STORE:
		case ReturnIntBean.RETURN_PHONE:
			// Store and phone changes are made by the child screens, so the profile is simply
			// reloaded; there is no network check here.
			dialog.show();
			getAgentInfo();
			break;
		default:
			break;
		}
	}
	/**
	 * Asks a crop activity for a square (aspect 1:1) 300x300 image returned inline, which
	 * onActivityResult handles as PHOTO_REQUEST_CUT.
	 */
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}
	
	private void getAgentInfo(){
		// Created on the calling UI thread, so handleMessage runs there and may touch views.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					JSONObject jsonObj = null;
					try {
						jsonObj = new JSONObject(msg.obj.toString());
						if("true".equals(jsonObj.optString("Success"))){
							JSONObject temp = new JSONObject(jsonObj.getString("Result"));
							txt_real_name.setText(temp.getString("RealNm"));
							txt_phone.setText(temp.getString("Tel"));
							// Saving the phone number lets the share link include it.
							ac.setProperty("tel", temp.getString("Tel"));
							txt_area_name.setText(temp.getString("AreaCodeName"));
							txt_area.setText(temp.getString("AreaName"));
							areacode = temp.getString("AreaCode");
							storeName = temp.getString("StoreName");
							// A name longer than 10 characters is cut to its first 9 plus "...",
							// so a 12-character name shows 9 characters and the ellipsis, while a
							// 10-character name shows whole.
							if(storeName.length() > 10){
								txt_store_name.setText(storeName.subSequence(0, 9)+"...");
							}else{
								txt_store_name.setText(storeName);
							}
							// An empty Head keeps the layout's default avatar.
							if(!"".equals(temp.getString("Head"))){
								ImageLoader.getInstance().displayImage(temp.getString("Head"),img_head);
							}
							// Click listeners are attached only here, after a successful parse, so
							// rows cannot open screens that depend on loaded data.
							setOnClick();
						}
					} catch (Exception e) {
						UIHelper.ToastMessage(context, "解析异常");
					}
				} else {
					UIHelper.ToastMessage(context, getResources()
							.getString(R.string.exception_name));
				}
			}

		};

		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					AppContext ac = (AppContext) context.getApplicationContext();
					String jsonMsg = ac.getAgentInfo(ac.getProperty("api_key").toString());
					msg.what = 0;
					msg.obj = jsonMsg;
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				} finally {
					// The dialog is dismissed whether the call succeeded or threw, before the
					// result is posted.
					if(dialog.isShowing())
						dialog.dismiss();
					handler.sendMessage(msg);
				}
			}

		}.start();
	}
	
	/**
	 * Sends the pending areacode and area to the server; the text rows and saved properties are
	 * updated only after a success reply.
	 */
	private void changeArea() {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					JSONObject jsonObj = null;
					try {
						jsonObj = new JSONObject(msg.obj.toString());
						if ("true".equals(jsonObj.optString("Success"))) {
							// areacodeName is non-empty only after a city was chosen in this
							// fragment, so an area-only change leaves the saved city properties
							// untouched.
							if(!"".equals(areacodeName)){
								ac.setProperty("areacode", areacode);
								ac.setProperty("areacodeName", areacodeName);
								txt_area_name.setText(areacodeName);
							}
							txt_area.setText(areaName);
							UIHelper.ToastMessage(context, "修改成功");
							Intent intent = new Intent();
							// The broadcast with flag true tells receivers of CONFIG_CITY that the
							// city or area changed.
							intent.setAction(ConfigBean.CONFIG_CITY);
							intent.putExtra("flag",true);
							context.sendBroadcast(intent);
						}else{
							UIHelper.ToastMessage(context, "修改失败");
						}
					} catch (Exception e) {
						UIHelper.ToastMessage(context, "解析异常");
					}
				} else {
					UIHelper.ToastMessage(context, getResources()
							.getString(R.string.exception_name));
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					// Reads the shared fields at run time, so they must already hold the new
					// selection when changeArea is called.
					String jsonMsg = ac.changeArea(ac.getProperty("api_key"),
							areacode, area);
					msg.what = 0;
					msg.obj = jsonMsg;
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				} finally {
					if(dialog.isShowing())
						dialog.dismiss();
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	/**
	 * Posts the cropped bitmap to the server and shows it as the avatar only when the reply
	 * reports success, displaying the server's Message text otherwise.
	 */
	private void uploadHead(final Bitmap bitmap){
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					JSONObject jsonObj = null;
					try {
						jsonObj = new JSONObject(msg.obj.toString());
						if ("true".equals(jsonObj.optString("Success"))) {
							UIHelper.ToastMessage(context, "修改头像成功");
							img_head.setImageBitmap(bitmap);
						}else{
							UIHelper.ToastMessage(context, jsonObj.getString("Message"));
						}
					} catch (Exception e) {
						UIHelper.ToastMessage(context, "解析异常");
					}
				} else {
					UIHelper.ToastMessage(context, getResources()
							.getString(R.string.exception_name));
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					AppContext ac = (AppContext) context.getApplicationContext();
					List<Parameter> list = new ArrayList<Parameter>();
					// The method name and key go in the query string built by ApiClient, while the
					// image itself is sent as the POST body.
					list.add(new Parameter("method", "Agent.SetAgentHead"));
					list.add(new Parameter("key", ac.getProperty("api_key")));
					String url = ApiClient.URL + ApiClient.getURLs(list);
					String jsonMsg = HttpUtils.submitPostData(url,bitmap);
					msg.what = 0;
					msg.obj = jsonMsg;
				} catch(Exception e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				} finally {
					if(dialog.isShowing())
						dialog.dismiss();
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
}
