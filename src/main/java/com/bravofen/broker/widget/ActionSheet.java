/*
 * A bottom pop-up menu built as a Fragment. Builder collects a cancel title, other titles, an
 * outside-tap flag and a listener, then packs all but the listener into an arguments Bundle.
 * show() adds the fragment over android.R.id.content. onCreateView builds the whole view in code
 * from the ActionSheet theme attributes and animates it in. A button tap sets isCancel, calls the
 * listener and then dismiss(), which removes the fragment once. onDestroyView reports onDismiss
 * with the final isCancel value. For an option button, the listener therefore gets
 * onOtherButtonClick first and onDismiss second.
 */
package com.bravofen.broker.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bravofen.broker.R;

/**
 * 从底部弹出的选项菜单（仿iOS的ActionSheet）
 * 样式取自主题属性actionSheetStyle（R.styleable.ActionSheet）
 */
public class ActionSheet extends Fragment {

	private static final String ARG_CANCEL_BUTTON_TITLE = "cancel_button_title";
	private static final String ARG_OTHER_BUTTON_TITLES = "other_button_titles";
	private static final String ARG_CANCELABLE_ON_TOUCH_OUTSIDE = "cancelable_on_touch_outside";
	private static final int ANIM_DURATION = 200;

	private ActionSheetListener mListener;
	/**
	 * mDismissed makes dismiss() idempotent. A second tap before removal finishes does not commit
	 * a second remove.
	 */
	private boolean mDismissed = false;
	/** 是否是取消（取消按钮或点外面） */
	private boolean isCancel = true;

	public interface ActionSheetListener {
		void onDismiss(ActionSheet actionSheet, boolean isCancel);

		void onOtherButtonClick(ActionSheet actionSheet, int index);
	}

	public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
		return new Builder(context, fragmentManager);
	}

	public void setActionSheetListener(ActionSheetListener listener) {
		mListener = listener;
	}

	/** 盖在界面内容之上显示 */
	public void show(FragmentManager manager, String tag) {
		// Adding into android.R.id.content places the sheet's root over the activity's content
		// view, not in a separate window.
		manager.beginTransaction().add(android.R.id.content, this, tag).commit();
	}

	public void dismiss() {
		if (mDismissed)
			return;
		mDismissed = true;
		// The removal destroys the view, and that is where onDestroyView calls onDismiss.
		getFragmentManager().beginTransaction().remove(this).commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
		Bundle args = getArguments();
		// Values come from the style named by the theme's actionSheetStyle attribute. Every read
		// below supplies a fallback for attributes that style leaves out.
		TypedArray a = context.getTheme().obtainStyledAttributes(null, R.styleable.ActionSheet,
				R.attr.actionSheetStyle, 0);
		// The 16 sp default is converted to px here. Button text sizes are then set in
		// COMPLEX_UNIT_PX, so the value is not scaled twice.
		float defTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
				getResources().getDisplayMetrics());
		float textSize = a.getDimension(R.styleable.ActionSheet_actionSheetTextSize, defTextSize);
		int otherTextColor = a.getColor(R.styleable.ActionSheet_otherButtonTextColor, Color.BLACK);
		int otherSpacing = (int) a.getDimension(R.styleable.ActionSheet_otherButtonSpacing, 0);

		FrameLayout root = new FrameLayout(context);
		// 挡住下面的界面，点击不往下传
		root.setClickable(true);

		// 半透明背景
		View bg = new View(context);
		// Alpha 136 of 255 gives black at about 53% opacity.
		bg.setBackgroundColor(Color.argb(136, 0, 0, 0));
		// Without this flag the background gets no listener. Because root is clickable, taps
		// outside the panel then do nothing.
		if (args.getBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE)) {
			bg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isCancel = true;
					dismiss();
				}
			});
		}
		root.addView(bg, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundDrawable(a.getDrawable(R.styleable.ActionSheet_actionSheetBackground));
		int padding = (int) a.getDimension(R.styleable.ActionSheet_actionSheetPadding, 0);
		panel.setPadding(padding, padding, padding, padding);

		String[] titles = args.getStringArray(ARG_OTHER_BUTTON_TITLES);
		for (int i = 0; i < titles.length; i++) {
			// index is copied into a final local so that each listener reports its own button's
			// position.
			final int index = i;
			Button btn = new Button(context);
			btn.setText(titles[i]);
			btn.setTextColor(otherTextColor);
			btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			// Each option button gets a background chosen by its position among the titles; see
			// otherButtonBackground.
			btn.setBackgroundDrawable(a.getDrawable(otherButtonBackground(i, titles.length)));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// isCancel is set false before dismiss(), so the onDismiss that follows
					// reports a real choice.
					isCancel = false;
					if (mListener != null) {
						mListener.onOtherButtonClick(ActionSheet.this, index);
					}
					dismiss();
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Spacing goes only between option buttons, never above the first one.
			if (i > 0) {
				lp.topMargin = otherSpacing;
			}
			panel.addView(btn, lp);
		}

		Button cancel = new Button(context);
		cancel.setText(args.getString(ARG_CANCEL_BUTTON_TITLE));
		cancel.setTextColor(a.getColor(R.styleable.ActionSheet_cancelButtonTextColor, Color.BLACK));
		cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		cancel.setBackgroundDrawable(a.getDrawable(R.styleable.ActionSheet_cancelButtonBackground));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isCancel = true;
				dismiss();
			}
		});
		LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The cancel button's separate top margin sets it apart from the last option.
		clp.topMargin = (int) a.getDimension(R.styleable.ActionSheet_cancelButtonMarginTop, 0);
		panel.addView(cancel, clp);
		// The TypedArray is recycled only after its last read. Any attribute read moved below this
		// line would fail.
		a.recycle();

		root.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		// 从底部滑入
		TranslateAnimation in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		in.setDuration(ANIM_DURATION);
		panel.startAnimation(in);
		AlphaAnimation fade = new AlphaAnimation(0, 1);
		fade.setDuration(ANIM_DURATION);
		bg.startAnimation(fade);
		return root;
	}

	/** 单个、最上、中间、最下的按钮各用各的背景 */
	private static int otherButtonBackground(int index, int count) {
		// For example, 3 titles give top, middle and bottom; 2 give top and bottom; 1 gives the
		// single background.
		if (count == 1)
			return R.styleable.ActionSheet_otherButtonSingleBackground;
		if (index == 0)
			return R.styleable.ActionSheet_otherButtonTopBackground;
		if (index == count - 1)
			return R.styleable.ActionSheet_otherButtonBottomBackground;
		return R.styleable.ActionSheet_otherButtonMiddleBackground;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mListener != null) {
			// This call runs whenever the view is destroyed, so it is the one place where every
			// kind of dismissal is reported.
			mListener.onDismiss(this, isCancel);
		}
	}

	public static class Builder {
		private Context mContext;
		private FragmentManager mFragmentManager;
		private String mCancelButtonTitle;
		private String[] mOtherButtonTitles;
		private boolean mCancelableOnTouchOutside;
		private ActionSheetListener mListener;

		public Builder(Context context, FragmentManager fragmentManager) {
			mContext = context;
			mFragmentManager = fragmentManager;
		}

		public Builder setCancelButtonTitle(String title) {
			mCancelButtonTitle = title;
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			mOtherButtonTitles = titles;
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			mCancelableOnTouchOutside = cancelable;
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			mListener = listener;
			return this;
		}

		public ActionSheet show() {
			Bundle args = new Bundle();
			args.putString(ARG_CANCEL_BUTTON_TITLE, mCancelButtonTitle);
			args.putStringArray(ARG_OTHER_BUTTON_TITLES, mOtherButtonTitles);
			args.putBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, mCancelableOnTouchOutside);
			// Fragment.instantiate attaches args as the fragment's arguments, so onCreateView
			// reads the titles and flag from getArguments. The listener is not in the Bundle and
			// is set directly instead.
			ActionSheet actionSheet = (ActionSheet) Fragment.instantiate(mContext, ActionSheet.class.getName(), args);
			actionSheet.setActionSheetListener(mListener);
			actionSheet.show(mFragmentManager, "actionSheet");
			return actionSheet;
		}
	}
}
