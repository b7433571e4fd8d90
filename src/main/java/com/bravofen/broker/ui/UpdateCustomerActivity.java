/*
 * Edits an existing customer passed in through the launching Intent, using the add-customer
 * layout. onCreate restores the customer's price range and house types into the range bar and
 * grid, and a background request loads the area list, whose handler builds the area grid and
 * restores the customer's area codes. Both grids and the range bar keep their selections in the
 * adapters' static isSelected maps and in the price field, and addView redraws the summary tags
 * from that shared state after each change. On "完成" the name and phone are validated, and
 * updateCustomer serialises the selections into comma-joined strings and sends them on a worker
 * thread.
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
import com.bravofen.broker.bean.CustomerBean;
import com.bravofen.broker.bean.ReturnIntBean;
import com.bravofen.broker.utils.StringUtils;
import com.bravofen.broker.utils.UIHelper;
import com.bravofen.broker.widget.LoadingDialog;
import com.bravofen.broker.widget.WordWrapView;
import com.edmodo.rangebar.RangeBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 类描述: 修改客户信息 类名称: UpdateCustomerActivity
 *
 */

public class UpdateCustomerActivity extends BaseActivity implements View.OnClickListener
{

	/**
	 * Assigned in initView, so every use of it in onCreate must come after that call.
	 */
	private Context context;

	private TextView txt_title;

	private ImageView img_back;

	private Button btn_back;

	private TextView txt_done;

	private Button btn_done, btn_address_book;

	private GridView gv_area, gv_houseType;

	private LinearLayout lv_rabgebar, lv_shrink;

	private EditText edt_name, edt_phone;

	/**
	 * Read from the "customerBean" extra in onCreate; its Cid, Area and other values feed the
	 * update request.
	 */
	CustomerBean cus;

	private RangeBar skBar_customer;

	private RelativeLayout rv_shrink;

	private TextView txt_skBar;

	TextView txt_shrink;

	ImageView img_shrink;

	String name, tel;

	WordWrapView wordWrapView;

	List<AreaBean> list;

	CustomerAddCodeAdapter customerAddCodeAdapter;

	CustomerAddAdapter customerAddAdapter;

	private LoadingDialog dialog;

	/**
	 * Index i is both the grid position in CustomerAddAdapter and the key in its isSelected map,
	 * so the order here fixes which label each checkbox stands for; position 0 is the "不限" entry.
	 */
	String[] houseTypeNames =
	{ "不限", "一室", "二室", "三室", "四室", "其他" };

	/**
	 * Holds the range as "low-high" in yuan, e.g. "2000-3000", the same form that is split back
	 * into thumb indices when a customer is loaded.
	 */
	String price = "";

	/**
	 * Rebuilt on the worker thread in updateCustomer; area stays null when the area adapter was
	 * never created, which selects the customer's stored area string instead.
	 */
	StringBuffer houseType, area;

	/**
	 * Counts of checked areas and house types, used to refuse a fourth selection; restored from
	 * the saved comma lists and changed by each toggle.
	 */
	int codeNum, houseTypeNum;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_customer);
		// Must run before the listeners below, because they use the views and the context that
		// initView assigns.
		initView();
		btn_back.setOnClickListener(this);
		btn_done.setOnClickListener(this);
		// Starts the area request before cus is read; its handler runs on this main thread only
		// after onCreate returns, so cus is already set when the handler restores areas.
		getAreaList();

		rv_shrink.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Toggles the collapsible section and swaps the arrow; other visibility values
				// such as INVISIBLE are left unchanged.
				switch (lv_shrink.getVisibility())
				{
				case LinearLayout.VISIBLE:
					lv_shrink.setVisibility(View.GONE);
					img_shrink.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up_hui));
					break;

				case LinearLayout.GONE:
					lv_shrink.setVisibility(View.VISIBLE);
					img_shrink.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down_hui));
					break;

				default:
					break;
				}
			}
		});

		skBar_customer.setTickHeight(0);
		skBar_customer.setBarWeight(11);
		skBar_customer.setConnectingLineWeight(7);
		skBar_customer.setBarColor(context.getResources().getColor(R.color.txt_log1));
		skBar_customer.setConnectingLineColor(context.getResources().getColor(R.color.txt_log));
		skBar_customer.setThumbColorNormal(context.getResources().getColor(R.color.txt_log));
		skBar_customer.setThumbColorPressed(context.getResources().getColor(R.color.txt_log));
		skBar_customer.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener()
		{

			@Override
			public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex)
			{
				// Integer division, so a bar 810 px wide gives 10 px per step.
				int width = rangeBar.getWidth() / 81;
				// 获取到每一个格子的宽度
				double rbX = width * leftThumbIndex + (rightThumbIndex - leftThumbIndex) * width / 2 - 100;

				// Each thumb index i maps to (i + 4) * 500 yuan, so indices 0 and 2 give
				// "2000-3000".
				price = ((leftThumbIndex + 4) * 500) + "-" + ((rightThumbIndex + 4) * 500);
				txt_skBar.setText("￥" + ((leftThumbIndex + 4) * 500) + "-￥" + ((rightThumbIndex + 4) * 500));

				// With 10 px steps and thumbs at 2 and 6, rbX is 10*2 + 4*10/2 - 100 = -60, moving
				// the label row to sit near the middle of the selected span.
				LinearLayout.LayoutParams rbLayoutParams = (LinearLayout.LayoutParams) lv_rabgebar.getLayoutParams();
				rbLayoutParams.setMargins((int) rbX, 0, 0, 0);
				lv_rabgebar.setLayoutParams(rbLayoutParams);

				addView();
			}
		});

		customerAddAdapter = new CustomerAddAdapter(context, houseTypeNames);

		gv_houseType.setAdapter(customerAddAdapter);

		gv_houseType.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The adapter stores its view holder as the row tag, which gives direct access to
				// the row's checkbox.
				CustomerAddAdapter.Holder holder = (CustomerAddAdapter.Holder) view.getTag();
				// 如果点到了不限
				if (position == 0)
				{
					// Choosing "不限" (position 0) clears every other type. The count resets to 0 whenever
					// any checked entry is found.
					for (int i = 1; i < houseTypeNames.length; i++)
					{
						if (CustomerAddAdapter.getIsSelected().get(i))
						{
							CustomerAddAdapter.getIsSelected().put(i, false);
							houseTypeNum = 0;
						}
					}
					customerAddAdapter.notifyDataSetChanged();
				} else
				{
					// Picking a concrete type unchecks "不限" and takes it off the count.
					if (CustomerAddAdapter.getIsSelected().get(0))
					{
						CustomerAddAdapter.getIsSelected().put(0, false);
						customerAddAdapter.notifyDataSetChanged();
						houseTypeNum--;
					}
				}
				// Redrawn here as well so a cleared "不限" disappears from the tags even when the
				// cap check below returns early.
				addView();
				// Only a new check is refused at the cap; unchecking is always allowed, so with
				// three types counted the user can still remove one.
				if (!holder.cb_name.isChecked() && houseTypeNum >= 3)
				{
					UIHelper.ToastMessage(context, "您选择的户型够多了");
					return;
				}
				holder.cb_name.toggle();

				// Keeps the shared map in step with the checkbox so that addView and
				// updateCustomer see the new state.
				CustomerAddAdapter.getIsSelected().put(position, holder.cb_name.isChecked());

				if (holder.cb_name.isChecked())
				{
					houseTypeNum++;
				} else
				{
					houseTypeNum--;
				}
				addView();
			}
		});

		try
		{
			// Any failure in this block, such as a missing extra or a price without a "-", is
			// swallowed, leaving the form as far as it got.
			cus = (CustomerBean) getIntent().getExtras().get("customerBean");

			edt_name.setText(cus.getName());
			edt_name.setSelection(cus.getName().length());
			edt_phone.setText(cus.getTel());
			// Stops the phone field from taking focus by touch, so only the name and the
			// selections are meant to be changed here.
			edt_phone.setFocusableInTouchMode(false);

			if (!"".equals(cus.getPrice()))
			{
				String[] str = cus.getPrice().split("-");
				// Reverses the price mapping: "2000-3000" gives indices 2000/500-4 = 0 and
				// 3000/500-4 = 2.
				skBar_customer.setThumbIndices(StringUtils.toInt(str[0]) / 500 - 4, StringUtils.toInt(str[1]) / 500 - 4);
			}

			if (!"".equals(cus.getHousetype()))
			{
				String[] str = cus.getHousetype().split(",");
				// The count is the number of saved names, e.g. "一室,三室" gives 2, and each name that
				// matches a label checks that position.
				houseTypeNum = str.length;

				for (int i = 0; i < str.length; i++)
					for (int j = 0; j < houseTypeNames.length; j++)
						if (str[i].equals(houseTypeNames[j]))
							CustomerAddAdapter.getIsSelected().put(j, true);

				customerAddAdapter.notifyDataSetChanged();

				addView();
			}
		} catch (Exception e)
		{

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only the contacts result code is handled; spaces are stripped so a number such as "138
		// 0000 0000" becomes the 11-digit form that the phone check expects.
		if (resultCode == ReturnIntBean.RETURN_CONTACTS)
		{
			edt_name.setText(data.getExtras().getString("name"));
			edt_phone.setText(data.getExtras().getString("phone").replace(" ", ""));
		}
	}

	/**
	 * Clears the tag view and rebuilds it in a fixed order: the price label if set, then checked
	 * areas in list order, then checked house types in array order.
	 */
	void addView()
	{
		wordWrapView.removeAllViews();
		txt_shrink.setVisibility(View.GONE);
		TextView tView;

		if (!"".equals(txt_skBar.getText().toString()))
		{
			tView = new TextView(this);
			tView.setText(txt_skBar.getText());
			tView.setTextColor(context.getResources().getColor(R.color.white));

			wordWrapView.addView(tView);
		}

		if (customerAddCodeAdapter != null)
		{
			HashMap<Integer, Boolean> areaMap = CustomerAddCodeAdapter.getIsSelected();

			// Walks keys 0 to size-1 of the shared map; each key is the index into list, so index
			// 0 is the "不限" entry added first.
			for (int i = 0; i < areaMap.size(); i++)
				if (areaMap.get(i))
				{
					tView = new TextView(this);
					tView.setText(list.get(i).getAreaName());
					tView.setTextColor(context.getResources().getColor(R.color.white));
					wordWrapView.addView(tView);
				}

		}

		HashMap<Integer, Boolean> houseTypeMap = CustomerAddAdapter.getIsSelected();

		for (int i = 0; i < houseTypeMap.size(); i++)
			if (houseTypeMap.get(i))
			{
				tView = new TextView(this);
				tView.setText(houseTypeNames[i]);
				tView.setTextColor(context.getResources().getColor(R.color.white));
				wordWrapView.addView(tView);
			}
	}

	void initView()
	{
		// Fixes context to this activity, which later lookups of colours and toasts depend on.
		context = this;

		dialog = new LoadingDialog(context);

		txt_title = (TextView) findViewById(R.id.txt_title);
		img_back = (ImageView) findViewById(R.id.img_back);
		btn_back = (Button) findViewById(R.id.btn_back);
		txt_done = (TextView) findViewById(R.id.txt_done);
		btn_done = (Button) findViewById(R.id.btn_done);

		txt_title.setText("修改客户");
		txt_done.setText("完成");
		img_back.setVisibility(View.VISIBLE);

		edt_name = (EditText) findViewById(R.id.edt_name);
		edt_phone = (EditText) findViewById(R.id.edt_phone);
		txt_skBar = (TextView) findViewById(R.id.txt_skBar);
		skBar_customer = (RangeBar) findViewById(R.id.skBar_customer);
		rv_shrink = (RelativeLayout) findViewById(R.id.rv_shrink);
		lv_shrink = (LinearLayout) findViewById(R.id.lv_shrink);
		btn_address_book = (Button) findViewById(R.id.btn_address_book);
		// The contacts picker button is hidden on this screen, so the result path in
		// onActivityResult is reached only if another part of the app returns that code.
		btn_address_book.setVisibility(View.GONE);

		lv_rabgebar = (LinearLayout) findViewById(R.id.lv_rabgebar);

		wordWrapView = (WordWrapView) findViewById(R.id.view_wordwrap);
		gv_area = (GridView) findViewById(R.id.gv_area);
		gv_houseType = (GridView) findViewById(R.id.gv_houseType);
		img_shrink = (ImageView) findViewById(R.id.img_shrink);
		txt_shrink = (TextView) findViewById(R.id.txt_shrink);

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_back:
			// Closes the screen through AppManager, which sets no result for the caller.
			AppManager.getAppManager().finishActivity();
			break;

		case R.id.btn_done:
			name = edt_name.getText().toString();
			// The checks run in order and stop at the first failure: a name that is not empty, at
			// most 4 characters and all in the CJK range, so "张三" passes and "Tom" fails the last
			// test.
			if ("".equals(name))
			{
				UIHelper.ToastMessage(context, "客户姓名不能为空");
				return;
			}
			if (name.length() > 4)
			{
				UIHelper.ToastMessage(context, "客户姓名不能超过4个字");
				return;
			}
			if (!name.matches("[\u4e00-\u9fa5]*"))
			{
				UIHelper.ToastMessage(context, "客户姓名必须是中文名字");
				return;
			}

			tel = edt_phone.getText().toString();
			if ("".equals(tel))
			{
				UIHelper.ToastMessage(context, "手机号码不能为空");
				return;
			}
			// Only the length is checked, so any 11-character text passes.
			if (tel.length() != 11)
			{
				UIHelper.ToastMessage(context, "手机号码位数不对");
				return;
			}

			updateCustomer();
			break;
		}

	}

	// 获取所有区域
	private void getAreaList()
	{
		// Created on the main thread, so handleMessage runs there and can touch the grids and
		// views.
		final Handler handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				if (msg.what == 0)
				{
					try
					{
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						if ("true".equals(jsonObj.optString("Success")))
						{
							JSONArray jsonArray = new JSONArray(jsonObj.getString("Result"));
							// A new list replaces any earlier one, and the area adapter and the
							// isSelected indices are all built against it.
							list = new ArrayList<AreaBean>();
							if (jsonArray.length() >= 0)
							{
								// A synthetic "不限" entry goes first, so server entry k sits at
								// list index k + 1 and at the same key in the selection map.
								AreaBean area0 = new AreaBean();
								area0.setAreaName("不限");
								area0.setAreaCode("000000");
								list.add(area0);
								for (int i = 0; i < jsonArray.length(); i++)
								{
									JSONObject temp = jsonArray.getJSONObject(i);
									AreaBean area = new AreaBean();
									area.setAid(temp.getString("Aid"));
									area.setAreaCode(temp.getString("AreaCode"));
									area.setAreaName(temp.getString("AreaName"));
									area.setAreaLevel(temp.getInt("AreaLevel"));
									area.setAreaShow(temp.getString("AreaShow"));
									area.setSitePrefix(temp.getString("SitePrefix"));
									list.add(area);
								}

								customerAddCodeAdapter = new CustomerAddCodeAdapter(context, list);
								gv_area.setAdapter(customerAddCodeAdapter);
								gv_area.setOnItemClickListener(new AdapterView.OnItemClickListener()
								{

									@Override
									public void onItemClick(AdapterView<?> parent, View view, int position, long id)
									{
										CustomerAddCodeAdapter.Holder holder = (CustomerAddCodeAdapter.Holder) view.getTag();

										// Same rules as the house-type grid: "不限" clears
										// the others, any concrete area unchecks "不限", and a
										// fourth area is refused.
										if (position == 0)
										{
											for (int i = 1; i < list.size(); i++)
											{
												if (CustomerAddCodeAdapter.getIsSelected().get(i))
												{
													CustomerAddCodeAdapter.getIsSelected().put(i, false);
												}
											}
											// After clearing the others, the count is 1 if "不限"
											// itself is checked and 0 otherwise.
											codeNum = CustomerAddCodeAdapter.getIsSelected().get(0) ? 1 : 0;
											customerAddCodeAdapter.notifyDataSetChanged();
										} else
										{
											if (CustomerAddCodeAdapter.getIsSelected().get(0))
											{
												CustomerAddCodeAdapter.getIsSelected().put(0, false);
												customerAddCodeAdapter.notifyDataSetChanged();
												codeNum--;
											}
										}

										if (!holder.cb_name.isChecked() && codeNum >= 3)
										{
											UIHelper.ToastMessage(context, "您选择的区域够多了");
											return;
										}
										holder.cb_name.toggle();

										CustomerAddCodeAdapter.getIsSelected().put(position, holder.cb_name.isChecked());

										if (holder.cb_name.isChecked())
										{
											codeNum++;
										} else
										{
											codeNum--;
										}
										addView();
									}
								});

								// Saved area codes such as "code1,code2" are matched against each
								// entry's code and check those positions; the count is the number
								// of codes in the string.
								if (!"".equals(cus.getArea()))
								{
									String[] str = cus.getArea().split(",");
									codeNum = str.length;
									for (int i = 0; i < str.length; i++)
										for (int j = 0; j < list.size(); j++)
											if (str[i].equals(list.get(j).getAreaCode()))
												CustomerAddCodeAdapter.getIsSelected().put(j, true);

									customerAddCodeAdapter.notifyDataSetChanged();

									addView();
								}
							}
						}
					} catch (Exception e)
					{
						// A malformed response or a missing field in any entry stops the parse and
						// shows a toast, leaving the area grid without an adapter if it had not
						// been set yet.
						UIHelper.ToastMessage(context, "解析异常");
					}
				} else
				{
					UIHelper.ToastMessage(context, getResources().getString(R.string.exception_name));
				}
			};
		};
		// The request blocks, so it runs off the main thread and reports back only through the
		// handler: what 0 carries the JSON text, what -1 carries the AppException.
		new Thread()
		{
			public void run()
			{
				Message msg = new Message();
				try
				{
					AppContext ac = (AppContext) context.getApplicationContext();
					// The area list is requested for the areacode stored in the app properties.
					String jsonMsg = ac.getAreaList(ac.getProperty("areacode"));
					msg.what = 0;
					msg.obj = jsonMsg;

				} catch (AppException e)
				{
					msg.what = -1;
					msg.obj = e;
				} finally
				{
					if (dialog.isShowing())
						dialog.dismiss();
					handler.sendMessage(msg);
				}
			};
		}.start();
	}

	// 修改一个客户
	private void updateCustomer()
	{
		// Handles the update reply on the main thread: on "Success" it returns
		// RETURN_UPDATE_CUSTOMER to the caller and finishes, otherwise it shows the server's
		// Message text.
		final Handler handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				if (msg.what == 0)
				{
					try
					{
						JSONObject jsonObj = new JSONObject(msg.obj.toString());
						if ("true".equals(jsonObj.optString("Success")))
						{
							UIHelper.ToastMessage(context, "修改成功");
							Intent intent = new Intent();
							// The empty intent only carries the result code, which tells the
							// caller to reload.
							setResult(ReturnIntBean.RETURN_UPDATE_CUSTOMER, intent);
							AppManager.getAppManager().finishActivity();
						} else
						{
							UIHelper.ToastMessage(context, jsonObj.optString("Message"));
						}
					} catch (Exception e)
					{
						UIHelper.ToastMessage(context, "解析异常");
					}
				} else
				{
					UIHelper.ToastMessage(context, getResources().getString(R.string.exception_name));
				}
			};
		};
		new Thread()
		{
			public void run()
			{
				Message msg = new Message();
				try
				{
					AppContext ac = (AppContext) getApplication();
					// Joins the codes of the checked areas in list order with commas, e.g. indices
					// 1 and 3 give "codeA,codeB"; if "不限" is checked its own code is included.
					if (customerAddCodeAdapter != null)
					{
						HashMap<Integer, Boolean> areaMap = CustomerAddCodeAdapter.getIsSelected();
						area = new StringBuffer();
						for (int i = 0; i < areaMap.size(); i++)
							if (areaMap.get(i))
							{
								if (area.length() == 0)
									area.append(list.get(i).getAreaCode());
								else
									area.append("," + list.get(i).getAreaCode());
							}
					}

					HashMap<Integer, Boolean> houseTypeMap = CustomerAddAdapter.getIsSelected();
					houseType = new StringBuffer();

					// Joins the labels of the checked house types the same way, e.g. "一室,三室", the
					// same form that onCreate splits to restore them.
					for (int i = 0; i < houseTypeMap.size(); i++)
						if (houseTypeMap.get(i))
						{
							if (houseType.length() == 0)
							{
								houseType.append(houseTypeNames[i]);
							} else
							{
								houseType.append("," + houseTypeNames[i]);
							}
						}

					// The api_key and areacode come from app properties. The price stays empty
					// unless the range bar listener has run. Without the area list (not loaded, or
					// its request failed) the customer's areas stay as they were.
					String jsonMsg = ac.updateCustomer(ac.getProperty("api_key"), cus.getCid(), tel, name, ac.getProperty("areacode"), price, area == null ? cus.getArea() : area.toString(),
							houseType.toString());
					msg.what = 0;
					msg.obj = jsonMsg;
				} catch (AppException e)
				{
					msg.what = -1;
					msg.obj = e;
				} finally
				{
					if (dialog.isShowing())
						dialog.dismiss();
					handler.sendMessage(msg);
				}
			};
		}.start();
	}

}
