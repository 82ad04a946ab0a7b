/*
 * Builds a web page URL from a "news" action URI and shows it in a browser fragment on the main
 * activity. src must be gid or booknews; type then picks a URL pattern, filled from the gid, aid,
 * sceneid, category, categoryId or id parameters, plus a detail URL for netgame and game_daily.
 * The screen shape decides between one and two panes, but forum always uses one. Any open dialog
 * is popped before the fragment is added.
 */
package cn.brivovia.gamemanagerhd.action;

import android.app.FragmentManager;
import android.net.Uri;

import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.fragment.BaseFragment;
import cn.brivovia.gamemanagerhd.fragment.DualWebBrowserFragment;
import cn.brivovia.gamemanagerhd.fragment.WebBrowserFragment;
import cn.brivovia.gamemanagerhd.util.ViewUtil;

/**
 * 资讯Action
 */
@ActionAlias(alias = "news")
public class NewsPageAction extends AbstractAction {
	
	/**
	 * 根据游戏id获取资讯的url
	 */
	private static final String URL_PATTERN_NEWS = "article/list.html?gameId=%s";
	
	/**
	 * 根据游戏id获取攻略的url
	 */
	private static final String URL_PATTERN_GUIDE = URL_PATTERN_NEWS + "&type=guide";
	
	/**
	 * 根据游戏id查询礼包列表
	 */
	private static final String URL_PATTERN_NETGAME = "gift/list.html?gameId=%s";
	
	/**
	 * 根据礼包详情的url
	 */
	private static final String URL_NETGAME_DETAIL = "gift/listDetail.html";
	
	/**
	 * 根据游戏id获取活动的url
	 */
	private static final String URL_PATTERN_ACTIVITY = URL_PATTERN_NEWS + "&type=activity";
	
	/**
	 * 根据游戏id获取活动码的url
	 */
	private static final String URL_ACTIVITY_CODE = "article/activityList.html?gameId=%s";
	
	/**
	 * 根据游戏id获取论坛的url
	 */
	private static final String URL_PATTERN_FORUM = "http://apadclient.example/tclient/gobbs.html?platform=apad&gid=%s";
	
	/**
	 * 根据资讯分类获取列表url
	 */
	private static final String URL_PATTERN_INFORMATION = "article/recommendedList.html?id=%s&type=%s";
	
	/**
	 * 获取资讯详情
	 */
	private static final String URL_PATTERN_INFORMATION_DETAIL = "article/recommendedDetail.html?id=%s";
	
	/**
	 * 资讯对应Uri
	 */
	public static final String URL_INFORMATION_GAME_DAILY_LINK = "module=news&src=booknews&type=game_daily&news_id=%d";
	
	private static final String TYPE_NEWS = "news";
	private static final String TYPE_GUIDE = "guide";
	private static final String TYPE_ACTIVITY = "activity";
	private static final String TYPE_FORUM = "forum";
	private static final String TYPE_ACTIVITYCODE = "activitycode";
	private static final String TYPE_NETGAME = "netgame";
	private static final String TYPE_INFORMATION_DAILY = "game_daily";
	
	/**
	 * 参数游戏id作为key, 与id匹配的游戏id就在资讯参数中
	 */
	private static final String DATA_SOURCE_NAME = "gid";
	private static final String DATA_SOURCE_NAME_INFORMATION = "booknews";
	
	private static final String PARAM_TYPE = "type";
	private static final String PARAM_GAME_ID = "gid";
	private static final String PARAM_CATEGORY = "category";
	private static final String PARAM_CATEGORY_ID = "categoryId";
	private static final String PARAM_ID = "id";
	private static final String PARAM_SCENE_ID = "sceneid";
	private static final String PARAM_ARTICLE_ID = "aid";
	
	private static final String CATEGORY_GIFT = "gift";
	private static final String CATEGORY_NOTICE = "notice";
	private static final String CATEGORY_ALL = "all";
	
	/**
	 * 通过type参数确定打开什么样的资讯栏目, 默认为资讯栏目
	 */
	@Override
	public void startFragment(FragmentManager fm, Uri uri) {
		
		// This calls the private one-argument check below, not the static two-argument one
		// inherited from AbstractAction.
		if (!checkDataSource(uri)) {
			return;
		}
		
		String type = uri.getQueryParameter(PARAM_TYPE);
		String title = null;
		String url = null;
		String detailUrl = null;
		
		boolean showDualWebview = isShowDualWebview();
		
		// A missing type, like an unrecognized one in the final else, opens the plain news list.
		if (type == null || TYPE_NEWS.equals(type)) {
			url = getDefaultNewsUrl(uri, URL_PATTERN_NEWS);
		} else if (TYPE_GUIDE.equals(type)) {
			url = getDefaultNewsUrl(uri, URL_PATTERN_GUIDE);
		} else if (TYPE_ACTIVITY.equals(type)) {
			url = getDefaultNewsUrl(uri, URL_PATTERN_ACTIVITY);
		} else if (TYPE_FORUM.equals(type)) {
			url = getDefaultNewsUrl(uri, URL_PATTERN_FORUM);
			// The forum page is forced into a single pane even where the screen would allow two.
			showDualWebview = false;
		} else if (TYPE_NETGAME.equals(type)) {
			url = getNetgameNewsUrl(uri, URL_PATTERN_NETGAME);
			detailUrl = URL_NETGAME_DETAIL;
		} else if (TYPE_INFORMATION_DAILY.equals(type)) {
			// For game_daily, the id and type parameters fill the list URL, and id alone fills the
			// detail URL.
			url = getInformationUrl(uri, URL_PATTERN_INFORMATION);
			detailUrl = getInformationDetailUrl(uri, URL_PATTERN_INFORMATION_DETAIL);
		} else if (TYPE_ACTIVITYCODE.equals(type)) {
			url = getDefaultNewsUrl(uri, URL_ACTIVITY_CODE);
		} else {
			url = getDefaultNewsUrl(uri, URL_PATTERN_NEWS);
		}
		
		title = ActionDispatcher.getInstance().getTitle(uri);
		
		BaseFragment fragment;
		if (showDualWebview) {
			// detailUrl is null for every type except netgame and game_daily.
			fragment = DualWebBrowserFragment.newInstanceWithTitle(url, detailUrl, title);
		} else {
			fragment = WebBrowserFragment.newInstanceWithTitle(url, title);
		}
		
		MainActivity activity = MainActivity.getInstance();
		if (activity != null) {
			activity.popDialog();
			activity.addFragment(fragment);
		}
	}
	
	/**
	 * 判断当前是否使用双窗口webview
	 * @return
	 */
	private boolean isShowDualWebview() {
		// Two panes are used unless the screen is both portrait and wide. Landscape gives two
		// panes, and portrait but not wide also gives two.
		return !ViewUtil.isPortraitScreen2(BrivoViaClientApplication.getInstance()) || 
				!ViewUtil.isWideScreen2(BrivoViaClientApplication.getInstance());
	}
	
	/**
	 * 返回默认的url资讯列表
	 * @param uri
	 * @param pattern
	 * @return
	 */
	private String getDefaultNewsUrl(Uri uri, String pattern) {
		String gameId = uri.getQueryParameter(PARAM_GAME_ID);
		String articleId = uri.getQueryParameter(PARAM_ARTICLE_ID);
		// A missing gid is formatted as the text "null". An aid, when present, is appended as an
		// id parameter: gid=12 and aid=5 with the news pattern give
		// article/list.html?gameId=12&id=5.
		String url = String.format(pattern, gameId);
		if (articleId != null) {
			url += "&id=" + articleId;
		}
		return url;
	}
	
	/**
	 * 返回网游专区地址
	 * @param uri
	 * @param pattern
	 * @return
	 */
	private String getNetgameNewsUrl(Uri uri, String pattern) {
		String gameId = uri.getQueryParameter(PARAM_GAME_ID);
		String sceneId = uri.getQueryParameter(PARAM_SCENE_ID);
		String category = uri.getQueryParameter(PARAM_CATEGORY);
		String categoryId = uri.getQueryParameter(PARAM_CATEGORY_ID);
		// Extra parameters are appended in a fixed order: sceneId first, then listType or
		// categoryId. category=gift adds listType=1, notice adds listType=2, and all or any other
		// value adds nothing.
		String url = String.format(pattern, gameId);
		if (sceneId != null) {
			url += "&sceneId=" + sceneId;
		}
		if (category != null) {
			String listType = null;
			if (CATEGORY_GIFT.equals(category)) {
				listType = "1";
			} else if (CATEGORY_NOTICE.equals(category)) {
				listType = "2";
			} else if (CATEGORY_ALL.equals(category)) {
				
			}
			if (listType != null) {
				url += "&listType=" + listType;
			}
		} else if (categoryId != null) {
			url += "&categoryId=2&listType=1";
		}
		return url;
	}
	
	private String getInformationUrl(Uri uri, String pattern) {
		String id = uri.getQueryParameter(PARAM_ID);
		String type = uri.getQueryParameter(PARAM_TYPE);
		// Both values are formatted as given, so id=7 with type=game_daily gives
		// article/recommendedList.html?id=7&type=game_daily.
		return String.format(pattern, id, type);
	}
	
	private String getInformationDetailUrl(Uri uri, String pattern) {
		String id = uri.getQueryParameter(PARAM_ID);
		return String.format(pattern, id);
	}
	
	/**
	 * 校验链接Uri数据类型的正确性, 只有游戏id或资讯id作为数据源的链接才是正确的
	 */
	private boolean checkDataSource(Uri uri) {
		String dataSrc = uri.getQueryParameter(PARAM_DATA_SRC);
		// A missing src compares as null and fails both checks.
		return DATA_SOURCE_NAME.equals(dataSrc) || DATA_SOURCE_NAME_INFORMATION.equals(dataSrc);
	}

}
