/*
 * Hosts the four bottom tabs of the app and swaps their fragments inside the content container.
 * Each tab is created on first selection and added with a fixed tag; after that it is only shown
 * or hidden, so switching tabs keeps each fragment's state. onCreate first looks the tagged
 * fragments up again so that a recreated activity reuses the restored ones, then selects the tab
 * given by the intent's type extra. Back presses go through exit, which needs two presses within
 * two seconds to close the app, with mHandler clearing the pending flag when that window runs out.
 */
package com.bravofen.broker.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravofen.broker.AppContext;
import com.bravofen.broker.AppManager;
import com.bravofen.broker.R;
import com.bravofen.broker.base.BaseFragmentActivity;
import com.bravofen.broker.fragment.CustomrFragment;
import com.bravofen.broker.fragment.HouseFragment;
import com.bravofen.broker.fragment.MeFragment;
import com.bravofen.broker.fragment.MessageFragment;
import com.umeng.analytics.MobclickAgent;

public class MainActivity extends BaseFragmentActivity implements View.OnClickListener{
	/**
	 * Delayed messages on this handler reset isExit, ending the double-back window opened by exit.
	 */
	Handler mHandler;
	/**
	 * True only between a first back press and the handler's reset two seconds later.
	 */
	private boolean isExit = false;
	private LinearLayout ll_home_1, ll_home_2,ll_home_3,ll_home_4;
	private TextView txt_home_1,txt_home_2,txt_home_3,txt_home_4;
	private ImageView img_home_1, img_home_2,img_home_3,img_home_4;
	FragmentManager fManager;
	/**
	 * These stay null until their tab is first chosen or found by tag; hideFragments and
	 * setChoiceItem rely on null meaning the fragment has not been added.
	 */
	private HouseFragment fg1;
	private CustomrFragment fg2;
	private MessageFragment fg3;
	private MeFragment fg4;
	private static final String STATE_CONTENT_TEXT = "net.simonvt.menudrawer.samples.LeftDrawerSample.contentText";
	private String mContentText;
	private Context context;
	private AppContext app;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                isExit = false;
            }
        };
        app = new AppContext();
        context = this;
        fManager = this.getSupportFragmentManager();
        // 重建时找回已恢复的页签，不再添加新的
        fg1 = (HouseFragment) fManager.findFragmentByTag("house");
        fg2 = (CustomrFragment) fManager.findFragmentByTag("customer");
        fg3 = (MessageFragment) fManager.findFragmentByTag("message");
        fg4 = (MeFragment) fManager.findFragmentByTag("me");
        initView();
    	try {
    		// Defaults to 0, the house tab; a value outside 0 to 3 matches no case, so every
    		// existing tab is hidden and nothing is shown.
    		int type = getIntent().getIntExtra("type", 0);
        	setChoiceItem(type);
		} catch (Exception e) {
		}
    }
    
    void initView(){
    	ll_home_1 = (LinearLayout) findViewById(R.id.home_1);
		ll_home_2 = (LinearLayout) findViewById(R.id.home_2);
		ll_home_3 = (LinearLayout) findViewById(R.id.home_3);
		ll_home_4 = (LinearLayout) findViewById(R.id.home_4);
		
		img_home_1 = (ImageView) findViewById(R.id.img_home_01);
		img_home_2 = (ImageView) findViewById(R.id.img_home_02);
		img_home_3 = (ImageView) findViewById(R.id.img_home_03);
		img_home_4 = (ImageView) findViewById(R.id.img_home_04);
		
		txt_home_1 = (TextView) findViewById(R.id.txt_home_1);
		txt_home_2 = (TextView) findViewById(R.id.txt_home_2);
		txt_home_3 = (TextView) findViewById(R.id.txt_home_3);
		txt_home_4 = (TextView) findViewById(R.id.txt_home_4);
		
		ll_home_1.setOnClickListener(this);
		ll_home_2.setOnClickListener(this);
		ll_home_3.setOnClickListener(this);
		ll_home_4.setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CONTENT_TEXT, mContentText);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            // Skipping super keeps the default back handling from finishing the activity; closing
            // is left entirely to exit.
            return false;
        } else
            return super.onKeyDown(keyCode, event);
    }
    
    public void exit() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.exit), Toast.LENGTH_SHORT).show();
            // Example: a first press at time t sets isExit and queues message 0 for t+2000 ms; a
            // second press before then takes the else branch, while after it the handler has reset
            // the flag and the toast shows again.
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
        	// Analytics are told the process is ending before AppManager's AppExit is called with
        	// this context.
        	MobclickAgent.onKillProcess(this);
        	AppManager.getAppManager().AppExit(context);
        }
    }
    
    /**设置添加界面
     * @param index
     */
	public void setChoiceItem(int index) {
		// One transaction per selection: every known tab is hidden first and only the chosen one
		// is then added or shown, so at most one of the four tabs is visible after commit.
		FragmentTransaction transaction = fManager.beginTransaction();
		clearChoice();
		hideFragments(transaction);
		switch (index) {
		case 0:
			// Each case sets its own icon to the _lan drawable with bottom_txt_color, and the
			// other three to the _hui drawables with bottom_txt_color1.
			img_home_1.setImageDrawable(getResources().getDrawable(
					R.drawable.lp_lan));
			img_home_2.setImageDrawable(getResources().getDrawable(
					R.drawable.kh_hui));
			img_home_3.setImageDrawable(getResources().getDrawable(
					R.drawable.dt_hui));
			img_home_4.setImageDrawable(getResources().getDrawable(
					R.drawable.me_hui));
			txt_home_1.setTextColor(context.getResources().getColor(R.color.bottom_txt_color));
			txt_home_2.setTextColor(context.getResources().getColor(R.color.bottom_txt_color1));
			txt_home_3.setTextColor(context.getResources().getColor(R.color.bottom_txt_color1));
			txt_home_4.setTextColor(context.getResources().getColor(R.color.bottom_txt_color1));
			// The first selection creates the fragment and adds it under its tag; later selections
			// only show it, so it is never added twice.
			if (fg1 == null) {
				fg1 = new HouseFragment();
				transaction.add(R.id.content, fg1, "house");
			} else {
				transaction.show(fg1);
			}
			break;

		case 1:
			img_home_1.setImageDrawable(getResources().getDrawable(
					R.drawable.lp_hui));
			img_home_2.setImageDrawable(getResources().getDrawable(
					R.drawable.kh_lan));
			img_home_3.setImageDrawable(getResources().getDrawable(
					R.drawable.dt_hui));
			img_home_4.setImageDrawable(getResources().getDrawable(
					R.drawable.me_hui));

			txt_home_1.setTextColor(context.getResources().getColor(R.color.bottom_txt_color1));
			txt_home_2.setTextColor(context.getResources().getColor(R.color.bottom_txt_color));
			txt_home_3.setTextColor(context.getResources().getColor(R.color.bottom_txt_color1));
			txt_home_4.setTextColor(context.getResources().getColor(R.color.bottom_txt_color1));
			
			if (fg2 == null) {
				fg2 = new CustomrFragment();
				transaction.add(R.id.content, fg2, "customer");
			} else {
				transaction.show(fg2);
			}
			break;
		case 2:
			img_home_1.setImageDrawable(getResources().getDrawable(
					R.drawable.lp_hui));
			img_home_2.setImageDrawable(getResources().getDrawable(
					R.drawable.kh_hui));
			img_home_3.setImageDrawable(getResources().getDrawable(
					R.drawable.dt_lan));
			img_home_4.setImageDrawable(getResources().getDrawable(
					R.drawable.me_hui));

			txt_home_1.setTextColor(context.getResources().getColor(R.color.bottom_txt_color1));
			txt_home_2.setTextColor(context.getResources().getColor(R.color.bottom_txt_color1));
			txt_home_3.setTextColor(context.getResources().getColor(R.color.bottom_txt_color));
			txt_home_4.setTextColor(context.getResources().getColor(R.color.bottom_txt_color1));
			
			if (fg3 == null) {
				fg3 = new MessageFragment();
				transaction.add(R.id.content, fg3, "message");
			} else {
				transaction.show(fg3);
			}
			break;
		case 3:
			img_home_1.setImageDrawable(getResources().getDrawable(
					R.drawable.lp_hui));
			img_home_2.setImageDrawable(getResources().getDrawable(
					R.drawable.kh_hui));
			img_home_3.setImageDrawable(getResources().getDrawable(
					R.drawable.dt_hui));
			img_home_4.setImageDrawable(getResources().getDrawable(
					R.drawable.me_lan));

			txt_home_1.setTextColor(context.getResources().getColor(R.color.bottom_txt_color1));
			txt_home_2.setTextColor(context.getResources().getColor(R.color.bottom_txt_color1));
			txt_home_3.setTextColor(context.getResources().getColor(R.color.bottom_txt_color1));
			txt_home_4.setTextColor(context.getResources().getColor(R.color.bottom_txt_color));
			if (fg4 == null) {
				fg4 = new MeFragment();
				transaction.add(R.id.content, fg4, "me");
			} else {
				transaction.show(fg4);
			}
			break;
		}
		transaction.commit();
	}

	public void clearChoice() {

	}

	/**
	 * Hides only fragments that exist; a null field is a tab that was neither opened nor restored.
	 */
	private void hideFragments(FragmentTransaction transaction) {
		if (fg1 != null) {
			transaction.hide(fg1);
		}
		if(fg2 != null) {
			transaction.hide(fg2);
		}
		if(fg3 != null) {
			transaction.hide(fg3);
		}
		if(fg4 != null) {
			transaction.hide(fg4);
		}
	}
	/**
	 * Container order home_1 to home_4 must match the case order in setChoiceItem.
	 */
	@Override
	public void onClick(View view) {
		// Views other than the four tab containers match no case and change nothing.
		switch (view.getId()) {
		case R.id.home_1:
			setChoiceItem(0);
			break;
		case R.id.home_2:
			setChoiceItem(1);
			break;
		case R.id.home_3:
			setChoiceItem(2);
			break;
		case R.id.home_4:
			setChoiceItem(3);
			break;
		}
	}
}
