package cn.brivovia.gamemanagerhd.message;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 消息对象，通过对象池复用。
 * 
 * @see MessagePump
 */
public class Message {
    /**
     * Listener lists in MessagePump are indexed by ordinal, so appending constants is harmless but
     * reordering only matters for code that stores ordinals elsewhere.
     */
    public enum Type {
        NONE, // 无意义
        DESTROY_MESSAGE_PUMP, // 通知MessagePump退出
        SWITCH_PAGE, // 页面切换
        POP_PAGE, // 跳转到上级页面
        PACKAGE_INSTALLED, // 包安装完成
        PACKAGE_START_SILENT_INSTALL, // 开始静默安装
        PACKAGE_START_EXTRACTING_DATA_PACKAGE, // 开始解压数据包
        PACKAGE_EXTRACTING_DATA_PACKAGE, // 在解压数据包
        PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE, // 清除正在安装或者解压的UI状态
        PACKAGE_UNINSTALLED, // 包卸载完成
        
        WEBVIEW_EVENT_SET_TITLE, // 通知切换标题
        WEBVIEW_EVENT_SET_DOWNLOAD_OBJECT, // 设置DownloadObject对象
        WEBVIEW_EVENT_SET_PAGE_HIT_BOTTOM_THRESHOLD, // 设置BottomThreshold的值
        WEBVIEW_EVENT_SET_ENABLE_TOUCH_SCROLL_FOR_WEBVIEW, // 设置WebView是否启用触摸滚动
        WEBVIEW_EVENT_SHOW_SLIDE_SHOW, // 显示SlideShow
        WEBVIEW_EVENT_STATE_UPDATE, // WebView的状态信息改变
        WEBVIEW_EVENT_BROADCAST, // 通知WebView广播
        
        PROMPT_TO_ASK_DOWNLOAD, // 提示下载
        
        NETWORK_STATE_CHANGED, // 网络状态变化
        
        DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK, // 新增下载任务
        DOWNLOAD_EVENT_PREPARE, // 开始下载（刚开始下载时）
        DOWNLOAD_EVENT_RECEIVE_FILE_LENGTH, // 收到文件头部,能获取到文件大小
        DOWNLOAD_EVENT_STOP, // 暂停下载
        DOWNLOAD_EVENT_RESUME, // 继续下载
        DOWNLOAD_EVENT_CANCEL, // 取消下载
        DOWNLOAD_EVENT_COMPLETE, // 下载完毕
        DOWNLOAD_EVENT_ERROR, // 下载出错
        DOWNLOAD_EVENT_PROGRESS_UPDATE, // 下载进度变化
        DOWNLOAD_EVENT_ICON_DOWNLOADED, // 图标下载完毕

        DOWNLOAD_STATES_CHANGE, // 多个下载任务状态变化
        
        TOGGLE_SETTING_WEBVIEW_NO_IMAGE_MODE, // 切换无图模式
        
        SETTINGS_CHANGED, // 设置项目中的数值发生变化时发出
        
        WEBVIEW_JS_DEBUG, // WebView的JS调试
        
        LAUNCH_APP, // 启动应用
        INSTALL_APP, // 安装应用
        UNINSTALL_APP, // 卸载应用
        
        FAVORITE_ADD, // 收藏夹添加记录
        FAVORITE_REMOVE, // 收藏夹删除记录
        
        FAVORITE_BOOKMARK_ADD, // 收藏夹添加书签
        FAVORITE_BOOKMARK_REMOVE, // 收藏夹删除书签
        
        FAVORITE_GAME_EDIT, // 收藏夹游戏编辑
        FAVORITE_BOOKMARK_EDIT, // 收藏夹书签编辑
        
        FAVORITE_GAME_EDIT_DONE, // 收藏夹游戏编辑完毕
        FAVORITE_BOOKMARK_EDIT_DONE, // 收藏夹书签编辑完毕
        
        FORCE_UPGRADE_APP, // 强制升级应用
        
        MORE_PKGS, // 更多包

        PROMPT_TO_ASK_DELETE_DOWNLOAD_RECORD, // 提示删除下载记录
        DELETE_DOWNLOAD_RECORD, // 删除某个下载记录
        DELETE_DOWNLOAD_RECORDS, // 删除多个下载记录
        DELETE_DOWNLOAD_RECORD_COMPLETE, // 删除下载记录完毕

        CHECK_SDCARD_SIZE, // 检查SD卡存储空间
        
        MY_GAMES_UPGRADABLE_APP_COUNT, // 可更新的app数量
        NOTIFICATIONS_TO_SHOW_TYPE_1, // 提示类型
        NOTIFICATIONS_TO_SHOW_TYPE_2, // 提示类型
        NOTIFICATIONS_TO_SHOW_TYPE_3, // 提示类型
        NOTIFICATIONS_TO_SHOW_TYPE_4, // 提示类型
        NOTIFICATIONS_TO_SHOW_TYPE_5, // 提示类型
        NOTIFICATIONS_TO_SHOW_TYPE_6, // 提示类型
        
        JUMP_TO_MY_GAMES_ALL_GAMES_PAGE, // 我的游戏页，跳转到“全部”页
        
        GAME_DETAIL_PAGE, // 游戏详情页

        SHOW_REPORT_DIALOG, //展示举报对话框
        
        GAME_DETAIL_SET_COMMENT_COUNT, // 游戏详情页设置评论数量
        HAS_UPGRADE_APP_LIST, // 有升级包
        MY_GAME_STYLE_CHANGED, // 我的游戏页，切换风格
        UPDATE_UPGRADE_APP_COUNT, // 更新升级包数量
        UPDATE_GAME_INFO, // 更新游戏信息  
        SETTING_CONFIG_NOTIFICATIONS_RECEIVE, //设置新消息是否提醒


        USE_SYSTEM_INSTALLER_IN_ACTIVITY, // 使用系统安装卸载界面
        LOTTERY_STATE,//抽奖状态
        HIDE_STRATEGIES_MARKED_ICON,//隐藏攻略标志图标
        
        INSTALLED_GAMES_LOADED,//已安装游戏加载完毕
        GAMES_INFO_FOR_INSTALLED_GAMES_LOADED,//已安装游戏的游戏信息加载完毕
        
        GAME_DETAIL_VIEW_PAGE_CAN_SCROLL, // 游戏详情界面中的viewpager是否可以滚动
        SWITCH_WEBVIEW_CONSOLE_LOG, //True/False 显示WebView中的console.log内容
        
        CHANGED_SLIDING_MENU_CAN_PAUSE, // True/False 改变滑动菜单是否可以拉出
        TOGGLE_SLIDING_MENU, // 切换滑动菜单状态(显示，隐藏)
        SLIDING_MENU_CHECK_UPGRADE_TIME, // 滑动菜单检查更新时间
        SLIDING_MENU_REBOUND, // 滑动菜单回弹效果
        SLIDING_MENU_IS_CLOSED, // 滑动菜单是否关闭
        NATIVE_DEFAULT_ACTION_STATE, // Native默认操作状态
        MAIN_PAGE_SWITCH, // 首页tab切换
        EXIT, // 通知退出
        EXTERNAL_SWITCH_PAGE, // 从外部切换页面
        MAIN_ACTIVITY_FINISHED, // 首页finish
        
        OPEN_GAME_DETAIL_DIALOG, // 打开游戏详情对话框
        
        APPLICATION_ASYNC_INIT_COMPLETE, // 异步初始化完成
        OPEN_WINDOW, // 打开窗口
        
        FOLLOW_OR_UNFOLLOW_GAME, // 收藏游戏或取消收藏游戏
        
        CANCEL_BOOK_GAME_GIFT_SUCCEED,//取消预订礼包成功
        RECEIVE_GAME_GIFT_SUCCEED,//领取礼包
        DREGDE_GAME_GIFT_SUCCEED,//淘金礼包
        GIFT_STATUS_CHANGED,//礼包状态变化
        SYNC_GAME_GIFT_DATA_SUCCEED,//礼包同步数据完毕
        GIFT_FOLLOWED_MANAGER,//已关注礼包管理操作
        GIFT_FOLLOWED_COMPLETE,//已关注礼包管理完成
        GIFT_LOCAL_MANAGER,//本地礼包管理操作
        GIFT_LOCAL_COMPLETE,//本地礼包管理完成
        GIFT_CANCEL_MANAGER,//取消礼包管理操作
        
        UPGRADE_ALL_GAMES, // 升级所有游戏 
        
        GAME_GIFT_DATA_LOADED,//我的礼包数据加载完毕
        GAME_EXPECT_DATA_LOADED,//预告游戏数据加载完毕
        GAME_BETA_DATA_LOADED,//测试游戏数据加载完毕
        
        NET_GAME_INSTALLED_DATA_EMPTY,//网络读取已安装游戏信息为空
        
        SCREEN_ORIENTATION_LOCKED, //屏幕方向锁定
        SCREEN_ORIENTATION_BEHIND,//屏幕方向跟随
        SCREEN_ORIENTATION_LANDSCAPE,//保持屏幕方向为横向
        SCREEN_ORIENTATION_PORTRAIT,//保持屏幕方向为竖向
        
        EXPECT_FOLLOW_OR_UNFOLLOW_GAME, // 预告 收藏游戏或取消收藏游戏

    };
    /**
     * Set by MessagePump before dispatch and decremented once per receiver, on the pump's thread
     * or a receiver's; the message is recycled when it reaches zero.
     */
    public final AtomicInteger pendingReceivers = new AtomicInteger();
    public Type type;
    public Object data;
    /**
     * Lower values are taken first by MessagePump's queue; reset() and post() without a priority
     * both use 1.
     */
    public int priority;
    public Object extra;
    
    /**
     * Shared pool, so obtain() and recycle() may run on different threads without locking.
     */
    private static ConcurrentLinkedQueue<Message> pool = new ConcurrentLinkedQueue<Message>();

    public Message(Type type, Object data, int priority, Object extra) {
        this.type = type;
        this.data = data;
        this.priority = priority;
        this.extra = extra;
    }
    
    /**
     * Clears references so a pooled message does not keep its data or extra alive;
     * pendingReceivers is left as it was.
     */
    public void reset() {
        this.type = Type.NONE;
        this.data = null;
        this.priority = 1;
        this.extra = null;
    }
    
    // 池中最多保留15个消息对象
    public void recycle() {
        // The size check and add are not atomic, so concurrent recyclers can push the pool
        // slightly past 15.
        if (pool.size() < 15) {
            reset();
            pool.add(this);
        }
    }

    /**
     * Reuses a pooled message when one is available, otherwise allocates; all four payload fields
     * are overwritten either way.
     */
    public static Message obtain(Type type, Object data, int priority, Object extra) {
        Message msg = pool.poll();
        if (msg != null) {
            msg.type = type;
            msg.data = data;
            msg.priority = priority;
            msg.extra = extra;
        } else {
            msg = new Message(type, data, priority, extra);
        }
        return msg;
    }
    
}
