/*
 * Keeps every live Activity in one static stack: BaseActivity pushes in onCreate and removes in
 * onDestroy, and the finish methods close activities from the top or all at once.
 */
package com.bravofen.broker;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

/**
 * 应用程序Activity管理类：用于Activity管理和应用程序退出
 */
public class AppManager {

	private static Stack<Activity> activityStack = new Stack<Activity>();
	private static AppManager instance;

	private AppManager() {
	}

	public static AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/** 移除已销毁的Activity */
	public void removeActivity(Activity activity) {
		activityStack.remove(activity);
	}

	/** 结束当前Activity（堆栈中最后一个仍在运行的） */
	public void finishActivity() {
		// Pops from the top past activities that are already finishing, and finishes the first one
		// still running; popped activities leave the stack at once. On an empty stack nothing
		// happens.
		while (!activityStack.isEmpty()) {
			Activity activity = activityStack.pop();
			if (!activity.isFinishing()) {
				activity.finish();
				return;
			}
		}
	}

	public void finishAllActivity() {
		for (Activity activity : activityStack) {
			activity.finish();
		}
		activityStack.clear();
	}

	/** 退出应用程序 */
	public void AppExit(Context context) {
		finishAllActivity();
	}
}
