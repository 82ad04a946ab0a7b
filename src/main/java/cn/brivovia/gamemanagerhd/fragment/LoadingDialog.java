/*
 * Keeps one LoadingDialog per activity: getInstance returns the cached dialog while called with
 * the same activity, and builds a new one when none exists or the activity's hashCode differs.
 */
package cn.brivovia.gamemanagerhd.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import cn.brivovia.gamemanagerhd.R;

/**
 * 加载对话框，同一个Activity复用同一个实例
 */
public class LoadingDialog extends Dialog {
	
	private static LoadingDialog instance = null;
	/**
	 * hashCode of the activity that owns instance, -1 before the first dialog.
	 */
	private static int ownerHash = -1;

	public static LoadingDialog getInstance(Activity owner) {
		// A null owner gives null, so callers check getActivity() before using the result.
		if (owner == null) {
			return null;
		} else {
			if (instance == null || (ownerHash != owner.hashCode())) {
				instance = new LoadingDialog(owner);
				ownerHash = owner.hashCode();
			}
		}
		
		return instance;
	}

	private LoadingDialog(Activity owner) {
		super(owner, android.R.style.Theme_DeviceDefault_Dialog);

        // 去掉标题栏，不能放在setContentView之后
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 使用xml文件进行布局
        setContentView(R.layout.loading_progress_dialog);

        // 设置此dialog是否可以取消【非cancel()】，默认为true
        setCancelable(true);

        // 设置窗口背景
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

}
