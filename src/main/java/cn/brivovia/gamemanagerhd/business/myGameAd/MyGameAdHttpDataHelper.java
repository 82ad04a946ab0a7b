/*
 * Packs up to ten game ids into one batched detail request and queues it with GameItemManager.
 * generalRequestString gives each id a letter tag from En_Index and builds two strings: a
 * dash-joined tag string and a caret-joined query string. fetchAdGameDetails formats both into the
 * URL of a DataKey, registers the listener under that key if one is given, and pushes the request.
 * It returns the key together with the tags split apart; these are the tags, not the raw ids.
 */
package cn.brivovia.gamemanagerhd.business.myGameAd;

import android.util.Pair;

import cn.brivovia.gamemanagerhd.business.BusinessConst;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.GameItemManager;
import cn.brivovia.gamemanagerhd.business.HttpRequestHelper;

import java.util.List;

public class MyGameAdHttpDataHelper extends HttpRequestHelper {

  /**
   * Pattern for one query part: letter tag, then -gid|, then the id. For example, tag b with id 42
   * gives b-gid|42.
   */
  private static final String QRY_PARAMS = "%s-gid|%s";
  /**
   * Tags are assigned by position in the id list, so the ten letters here also cap how many ids
   * one request may carry.
   */
  public static final String[] En_Index = { "a", "b", "c", "d", "e", "f", "g",
      "h", "i", "j" };

  /**
   * 请求多个游戏的详细信息，请求发出后，立即将任务添加到请求队列，并返回请求的dataKey 和
   * 请求的gameid[] 在不需要回调的情况下，listener可以为null
   *
   * @param adGameIds
   *            需要请求详细信息的gameid 集合
   * @param listener
   *            请求数据成功或失败的回调
   *
   * @return 标识请求任务的DataKey和gameid的数组
   */
  public static Pair<DataKey, String[]> fetchAdGameDetails(
      final List<String> adGameIds, final GameItemManager.GameItemListener listener) {

    // For ids 7 and 9, first is a1-b1 and second is a-gid|7^b-gid|9.
    final Pair<String, String> retPair = generalRequestString(adGameIds);
    final String qryParams = retPair.second;

    final String strIdsKey = BusinessConst.DataStoreKeys.SUBJECT_GAME_LIST.getKey();

	DataKey key = new DataKey(strIdsKey);
    // The same store key string serves as the DataKey identity and as the format pattern for the
    // URL, which receives the tag string first and then the query string.
    final String strUrl = String.format(strIdsKey, retPair.first, qryParams);
    key.setUrl(strUrl);
    

    // With no listener nothing is registered, and the second argument to pushRequest reports that.
    boolean isHasListener = true;
    if (listener == null) {
    	isHasListener = false;
    } else {
    	GameItemManager.getInstance().setGameItemListener(key, listener);
    }

    GameItemManager.getInstance().pushRequest(key, isHasListener, true, true);
    
    String[] retIds = null;
    // Splits the tags back apart, so a1-b1-c1 becomes a1, b1 and c1. A single tag has no dash and
    // is wrapped as it is.
    if (retPair.first.contains("-")) {//大于1个id
    	retIds = retPair.first.split("-");
    } else {//1个id     
        retIds = new String[] { retPair.first };
    }
    
    return new Pair<DataKey, String[]>(key, retIds);
  }

  /**
   * 生成请求的Index;
   *
   * @return 第一个参数为gid对应的 index，gid数量大于1，则参数形如 "a1-b1-c1"； 第二个则为 请求游戏的gid 参数
   */
  private static Pair<String, String> generalRequestString(
      final List<String> gids) {

    final int count = gids.size();
    // More than ten ids would index past En_Index, so they are rejected here with
    // IllegalArgumentException.
    if (count > En_Index.length) {
      throw new IllegalArgumentException(
          "the size of id List is over than maxSize!");
    }

    final StringBuilder indexBuilder = new StringBuilder();
    final StringBuilder qryBuilder = new StringBuilder();
    for (int i = 0; i < count; i++) {
      final int index = i;
      final String id = gids.get(i);

      final String enIndex = En_Index[index];
      // Each tag is the letter, then 1, then a dash; each query part is followed by a caret. Ids 7
      // and 9 give a1-b1- and a-gid|7^b-gid|9^.
      indexBuilder.append(enIndex).append("1").append("-");
      qryBuilder.append(String.format(QRY_PARAMS, enIndex, id)).append("^");
    }

    // Drops the trailing dash. This needs at least one id: an empty list gives a start of -1, and
    // delete throws StringIndexOutOfBoundsException.
    final int indexLastIndex = indexBuilder.length();
    indexBuilder.delete(indexLastIndex - 1, indexLastIndex);

    // Likewise drops the trailing caret, leaving a-gid|7^b-gid|9 in the example.
    final int qryLastIndex = qryBuilder.length();
    qryBuilder.delete(qryLastIndex - 1, qryLastIndex);

    final String index = indexBuilder.toString();
    final String qry = qryBuilder.toString();
    return new Pair<String, String>(index, qry);
  }

}
