/*
 * Reads a latitude, a longitude and a name from the starting Intent. It shows the name in the
 * title bar and, in a row, the name followed by the coordinates. Tapping that row builds a geo:
 * URI and starts ACTION_VIEW with it; if no installed app can handle it, a toast appears instead.
 */
package com.bravofen.broker.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravofen.broker.AppManager;
import com.bravofen.broker.R;
import com.bravofen.broker.base.BaseActivity;
import com.bravofen.broker.utils.UIHelper;

/**
 * 楼盘位置: the house's name in the title bar; the row hands its position to the device's map app
 * as a geo: intent.
 */
public class HouseAddressActivity extends BaseActivity implements View.OnClickListener {

	private TextView txt_title;
	private ImageView img_back;
	private Button btn_back;
	private LinearLayout lv_house_address;
	private TextView txt_house_address;
	private Context context;

	private double lng;
	private double lat;
	private String floor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_routeplan);
		context = this;
		Intent in = getIntent();
		// Missing extras default to 0, so both coordinates become 0.0 when the caller leaves them
		// out.
		lng = in.getDoubleExtra("lng", 0);
		lat = in.getDoubleExtra("lat", 0);
		floor = in.getStringExtra("floor");
		// A missing name becomes "" so that the title, the row text and the URI label never show
		// the word null.
		if (floor == null) {
			floor = "";
		}
		initView();
		btn_back.setOnClickListener(this);
		lv_house_address.setOnClickListener(this);
	}

	void initView() {
		txt_title = (TextView) findViewById(R.id.txt_title);
		img_back = (ImageView) findViewById(R.id.img_back);
		btn_back = (Button) findViewById(R.id.btn_back);
		txt_title.setText(floor);
		img_back.setVisibility(View.VISIBLE);

		lv_house_address = (LinearLayout) findViewById(R.id.lv_house_address);
		txt_house_address = (TextView) findViewById(R.id.txt_house_address);
		// For example, floor "A", lat 30.5 and lng 120.1 give the text "A（30.5,120.1）".
		txt_house_address.setText(floor + "（" + lat + "," + lng + "）");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			AppManager.getAppManager().finishActivity();
			break;
		case R.id.lv_house_address:
			// geo:lat,lng?q=lat,lng(label): the map app centres on the point and labels it with the
			// house's name.
			Uri uri = Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + ","
					+ lng + "(" + Uri.encode(floor) + ")");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// startActivity throws ActivityNotFoundException when no app handles the geo: URI.
			// That exception is caught so the tap shows a toast instead of crashing.
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				UIHelper.ToastMessage(context, "未找到地图应用");
			}
			break;
		}
	}
}
