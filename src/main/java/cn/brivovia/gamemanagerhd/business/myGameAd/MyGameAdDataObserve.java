/*
 * Listener contract with a single no-argument method that returns nothing.
 */
package cn.brivovia.gamemanagerhd.business.myGameAd;

public interface MyGameAdDataObserve {

	/**
	 * 添加广告数据时回调
	 */
	void onDataAdd();
}
