/*
 * Loading dialog with a fixed layout that outside taps do not close; dismiss() may be called from
 * any thread and always does the real close on the main thread.
 */
package com.bravofen.broker.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bravofen.broker.R;

/**
 * 加载中对话框
 * 在界面线程中show()，可在工作线程中dismiss()（交给主线程执行）
 */
public class LoadingDialog extends Dialog {

	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public LoadingDialog(Context context) {
		super(context, R.style.Dialog);
		setContentView(R.layout.loadingdialog);
		setCanceledOnTouchOutside(false);
	}

	@Override
	public void dismiss() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			super.dismiss();
		} else {
			// Called from a worker thread, dismiss() returns before the dialog has closed.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					LoadingDialog.super.dismiss();
				}
			});
		}
	}
}
