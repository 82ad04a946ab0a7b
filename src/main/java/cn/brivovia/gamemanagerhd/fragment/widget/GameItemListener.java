package cn.brivovia.gamemanagerhd.fragment.widget;

import android.view.View;

import cn.brivovia.gamemanagerhd.business.bean.GameItem;

/**
 * 游戏条目的响应监听器
 */
public interface GameItemListener {

    /**
     * 当点击条目触发
     * @param rootView 条目项的根视图
     * @param v  点击事件响应控件
     * @param item 游戏条目实体对象
     * @param type 点击触发触发源
     * @param args 附加参数
     */
    public void onItemClick(View rootView, View v, GameItem item, int type, Object args);

    /**
     * 触发相应事件回调
     * @param v 触发事件的当前控件
     * @param item 游戏条目实体对象
     */
    public void onItemAction(View v, GameItem item);
}
