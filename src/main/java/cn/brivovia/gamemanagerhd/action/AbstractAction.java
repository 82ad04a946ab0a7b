package cn.brivovia.gamemanagerhd.action;

import android.app.FragmentManager;
import android.net.Uri;

/**
 * Action基类, 所有类型的Action都继承与自抽象类
 */
public abstract class AbstractAction {
	
	protected static final boolean DEBUG = false;
	
	protected static final String TAG = "Action";

	/**
	 * 数据源类型参数名
	 */
	protected static final String PARAM_DATA_SRC = "src";
	
	/**
	 * 标题参数名
	 */
	protected static final String PARAM_TITLE = "title";
	
	/**
	 * 开始Fragment, 如Action中的跳转都是Fragment间的跳转, 则需要实现这个方法
	 * @param fm
	 * @param uri
	 */
	public abstract void startFragment(FragmentManager fm, Uri uri);
	
	/**
	 * 校验数据源
	 * @param uri
	 * @param paramValue
	 * @return
	 */
	public static boolean checkDataSource(Uri uri, String paramValue) {
		String currentValue = uri.getQueryParameter(PARAM_DATA_SRC);
		// A null expected value never matches, so a link without a src parameter is rejected
		// instead of comparing equal to null.
		return paramValue != null && paramValue.equals(currentValue);
	}
}
