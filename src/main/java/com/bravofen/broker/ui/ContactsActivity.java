/*
 * Lets the user pick a name and number from the call log (type 1) or from the phone book plus SIM
 * (type 2) and returns them as RETURN_CONTACTS. The two tab views switch type, reload and restyle,
 * and clear the search box. The TextWatcher copies the box into strSearch and reloads whichever
 * source type names. Every loader clears the shared list, queries a ContentResolver with a LIKE
 * match on name or number, skips rows without a number, installs a fresh adapter and re-registers
 * the row click listener. The screen opens on the call log.
 */
package com.bravofen.broker.ui;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravofen.broker.AppManager;
import com.bravofen.broker.R;
import com.bravofen.broker.adapter.CallsAdapter;
import com.bravofen.broker.adapter.ContactsAdapter;
import com.bravofen.broker.base.BaseActivity;
import com.bravofen.broker.bean.ContactsBean;
import com.bravofen.broker.bean.ReturnIntBean;
import com.bravofen.broker.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录
 * 
 */
public class ContactsActivity extends BaseActivity {
	private TextView txt_title;
	private ImageView img_back;
	private Button btn_back;
	private TextView txt_calls;
	private TextView txt_phone;
	private EditText edt_search;

	Context context = null;
	ListView lv_contacts = null;
	ContactsAdapter contactsAdapter;
	CallsAdapter callsAdapter;

	List<ContactsBean> list;
	/**
	 * Starts empty, so each pattern becomes "%%" and matches every row; typing "138" gives "%138%"
	 * for both name and number.
	 */
	String strSearch="";
	/**
	 * Read by the TextWatcher to choose which loader reruns after each edit.
	 */
	int type=1;//1通话记录 2手机通讯录

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_book);
		initView();

		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AppManager.getAppManager().finishActivity();
			}
		});

		list = new ArrayList<ContactsBean>();
		
		txt_calls.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// This load uses the old search text; clearing the box below fires
				// afterTextChanged, which reloads type 1 with an empty search, so type must be set
				// first.
				getCallLogProvider();
				txt_calls.setBackgroundColor(getResources().getColor(R.color.lightblue));
				txt_calls.setTextColor(getResources().getColor(R.color.white));
				txt_phone.setBackgroundColor(getResources().getColor(R.color.white));
				txt_phone.setTextColor(getResources().getColor(R.color.lightblue));
				type=1;
				edt_search.setText(null);
			}
		});
		
		txt_phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getPhoneContacts();
				txt_calls.setBackgroundColor(getResources().getColor(R.color.white));
				txt_calls.setTextColor(getResources().getColor(R.color.lightblue));
				txt_phone.setBackgroundColor(getResources().getColor(R.color.lightblue));
				txt_phone.setTextColor(getResources().getColor(R.color.white));
				type=2;
				edt_search.setText(null);
			}
		});
		
		edt_search.addTextChangedListener(new TextWatcher() {	
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) {
			}
			@Override
			public void afterTextChanged(Editable arg0) {
				strSearch=edt_search.getText().toString();
				switch (type) {
				case 1://通话记录
					getCallLogProvider();
					break;
				case 2://手机通讯录
					getPhoneContacts();
					break;
				default:
					break;
				}
			}
		});

		// Initial load: call log, unfiltered.
		getCallLogProvider();
	}

	// 初始化组件
	void initView() {
		context = this;
		txt_title = (TextView) findViewById(R.id.txt_title);
		img_back = (ImageView) findViewById(R.id.img_back);
		btn_back = (Button) findViewById(R.id.btn_back);

		txt_title.setText("选择联系人");
		img_back.setVisibility(View.VISIBLE);

		lv_contacts = (ListView) findViewById(R.id.lv_contacts);
		txt_calls = (TextView) findViewById(R.id.txt_calls);
		txt_phone = (TextView) findViewById(R.id.txt_phone);
		edt_search = (EditText) findViewById(R.id.edt_search);
	}

	/**
	 * Rows are read by position: 0 is the date, 1 the number and 3 the cached name; TYPE and _ID
	 * are fetched but not read.
	 */
	private static final String[] projection = { 
        CallLog.Calls.DATE,
        CallLog.Calls.NUMBER,
        CallLog.Calls.TYPE,
        CallLog.Calls.CACHED_NAME,
        CallLog.Calls._ID,
	};

	@SuppressLint("NewApi")
	private void getCallLogProvider() {
		ContentResolver resolver = context.getContentResolver();
		list.clear();
		// Sorted by date descending, so the most recent calls come first.
		Cursor phoneCursor = resolver.query(CallLog.Calls.CONTENT_URI, projection,CallLog.Calls.CACHED_NAME+" like ?  or "+CallLog.Calls.NUMBER+" like ?",
				new String[]{ "%"+strSearch+"%","%"+strSearch+"%"},CallLog.Calls.DATE+" desc" );
		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {
				ContactsBean contactsBean=new ContactsBean();
				// 得到手机号码
				String phoneNumber = phoneCursor.getString(1);
				// The phone is set before the empty check, but a bean without a number is dropped
				// and never added.
				contactsBean.setPhone(phoneCursor.getString(1));
				// 当手机号码为空的或者为空字段 跳过当前循环
				if (TextUtils.isEmpty(phoneNumber)){
					continue;
				}else{
					contactsBean.setDate(phoneCursor.getLong(0));
					contactsBean.setName(phoneCursor.getString(3));
					list.add(contactsBean);
				}
			}
			phoneCursor.close();
		}
		// A new adapter replaces the old one on every load instead of notifying it.
		callsAdapter=new CallsAdapter(context, list);
		lv_contacts.setAdapter(callsAdapter);
		
		// Each loader installs its own listener reading its own adapter field, so the loader that
		// ran last decides which adapter a tap reads.
		lv_contacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
				Intent intent = new Intent();
				intent.putExtra("name",callsAdapter.getItem(position).getName());
				intent.putExtra("phone",callsAdapter.getItem(position).getPhone());
				setResult(ReturnIntBean.RETURN_CONTACTS, intent);
				AppManager.getAppManager().finishActivity();
			}
		});
	}
	
	// 联系人的一些相关信息在这个常量数组下标所对应的值。
	private static final String[] PHONES_PROJECTION = new String[] {
			Phone.DISPLAY_NAME, Phone.NUMBER, Photo.PHOTO_ID,Phone.CONTACT_ID };

	/**
	 * Positions within PHONES_PROJECTION, which the SIM query also uses.
	 */
	private static final int PHONES_DISPLAY_NAME_INDEX = 0;
	private static final int PHONES_NUMBER_INDEX = 1;

	@SuppressLint("NewApi")
	private void getPhoneContacts() {
		list.clear();
		// 得到ContentResolver对象
		ContentResolver resolver = context.getContentResolver();
		// 取得电话本中开始一项的光标
		Cursor phoneCursor = resolver.query(Phone.CONTENT_URI,PHONES_PROJECTION, Phone.DISPLAY_NAME+" like ?  or "+Phone.NUMBER+" like ?",
				new String[]{ "%"+strSearch+"%","%"+strSearch+"%"}, null);
		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {
				ContactsBean contactsBean=new ContactsBean();
				// 得到手机号码
				String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
				contactsBean.setPhone(phoneCursor.getString(PHONES_NUMBER_INDEX));
				// 当手机号码为空的或者为空字段 跳过当前循环
				if (TextUtils.isEmpty(phoneNumber)){
					continue;
				}else{
					contactsBean.setName(phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX));
					list.add(contactsBean);
				}
				
			}
			phoneCursor.close();
		}
		// Must exist before getSIMContacts runs, because that method only notifies this adapter
		// after appending SIM rows.
		contactsAdapter=new ContactsAdapter(context, list);
		lv_contacts.setAdapter(contactsAdapter);
		
		lv_contacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
				Intent intent = new Intent();
				intent.putExtra("name",contactsAdapter.getItem(position).getName());
				intent.putExtra("phone",contactsAdapter.getItem(position).getPhone());
				setResult(ReturnIntBean.RETURN_CONTACTS, intent);
				AppManager.getAppManager().finishActivity();
			}
		});

		// 判断有没有SIM卡
		if (Utils.isCanUseSim(context)) {
			// 取得sim卡联系人
			getSIMContacts();
		}
	}

	private void getSIMContacts() {
		ContentResolver resolver = context.getContentResolver();
		// 获取Sims卡联系人
		// 读取SIM卡手机号,有两种可能:content://icc/adn与content://sim/adn
		Cursor phoneCursor;
		// The sim/adn URI is tried only when the icc/adn query throws; a null cursor from the
		// first URI leads to no fallback.
		try {
			Uri uri = Uri.parse("content://icc/adn");
			phoneCursor = resolver.query(uri, PHONES_PROJECTION, null, null,
					null);
		} catch (Exception e) {
			Uri uri = Uri.parse("content://sim/adn");
			phoneCursor = resolver.query(uri, PHONES_PROJECTION, null, null,
					null);
		}
		// SIM rows are queried without a selection and filtered by the search text here, as the
		// phone book's query does. They are added on every phone-contacts load while a SIM is
		// usable.
		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {
				ContactsBean contactsBean=new ContactsBean();
				// 得到手机号码
				String phoneNumber = phoneCursor
						.getString(PHONES_NUMBER_INDEX);
				String name = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
				contactsBean.setPhone(phoneCursor.getString(PHONES_NUMBER_INDEX));
				// 当手机号码为空的或者为空字段，或名字和号码都不含搜索词时 跳过当前循环
				if (TextUtils.isEmpty(phoneNumber) || !(phoneNumber.contains(strSearch) || name != null && name.contains(strSearch))){
					continue;
				}else{
					contactsBean.setName(phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX));
					list.add(contactsBean);
				}
				
			}
			phoneCursor.close();
		}
		// Refreshes the adapter installed by getPhoneContacts, which shares this list.
		contactsAdapter.notifyDataSetChanged();
	}

}
