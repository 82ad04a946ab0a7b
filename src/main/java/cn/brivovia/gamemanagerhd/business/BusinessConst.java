/*
 * Holds the string constants the client uses for its game-list service. These are URL templates
 * built on API_HOST, short type codes that name each kind of response, and the field keys listed
 * for each response type. For the NINE_GAME_HOST requests, a type code has the same text as the
 * key= value of its URL. TYPE_KEYS_MAP, filled once in the static initializer, maps each code to
 * its array of field keys, and keysOf is the only lookup into it. DataStoreKeys wraps several URL
 * templates in DataKey objects, and ExcellentConst holds two named int levels.
 */
package cn.brivovia.gamemanagerhd.business;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;

import java.util.HashMap;

/**
 * 常量管理类
 */
public final class BusinessConst {

    /**
     * This is read once, when the class is first initialized, and is not a compile-time constant.
     * Every URL below built from it is fixed at that moment, so a later change to
     * BrivoViaClientApplication.apiHost does not reach them.
     */
    public static final String API_HOST = BrivoViaClientApplication.apiHost;
    /**
     * All list URLs share this prefix and append "key=<type>&params=name|value^name|value...".
     * Pairs are split by '^' and name from value by '|'.
     */
    public static final String NINE_GAME_HOST = API_HOST + "/tclient.html?platform=apad&";
    /**
     * Same text as the b-colid value written into URL_HOME_PAGE. That URL spells the number out
     * instead of referencing this constant, so changing one does not change the other.
     */
    public static final String COLID_NEW_GAME = "2001503";
    /**
     * A String like COLID_NEW_GAME. URL_COL_GAME_LIST takes its colid through %1$s, so a String
     * fits that slot without conversion.
     */
    public static final String COLID_HOT_GAME = "2001505";

    /**
     * Asks for three blocks in one request: key joins a201, b101 and c201 with '-', and every
     * parameter name carries the block's letter. So a-pcount|4 sets 4 for a201, b-pcount|24 sets
     * 24 for b101 (with colid 2001503), and c-pcount|9 sets 9 for c201. The values 753 and 987
     * equal DEFAULT_ADPOSID_HEADLINE and DEFAULT_ADPOSID_SUBJECT, but they are literal text, so
     * editing those constants leaves this URL as it is. The template has no placeholders.
     */
    public static final String URL_HOME_PAGE = NINE_GAME_HOST
            + "key=a201-b101-c201&params=a-pcount|4^a-adposid|753^b-pstart|0^b-pcount|24^b-colid|2001503^c-adposid|987^c-pstart|0^c-pcount|9";
    /**
     * Four %d slots, filled in the order orderid, isnetgame, pstart, pcount.
     * String.format(URL_RANK_PAGE, 1, 0, 0, 20) ends in
     * key=102&params=orderid|1^isnetgame|0^pstart|0^pcount|20. The arguments must be integral,
     * because %d throws IllegalFormatConversionException for a String.
     */
    public static final String URL_RANK_PAGE = NINE_GAME_HOST
            + "key=102&params=orderid|%d^isnetgame|%d^pstart|%d^pcount|%d";

    /**
     * These three codes are the '-'-separated parts of URL_HOME_PAGE's key. In TYPE_KEYS_MAP, a201
     * and c201 map to KEYS_ARRAY_AD and b101 maps to KEYS_ARRAY_GMAE.
     */
    public static final String TYPE_HOME_BANNER = "a201";
    public static final String TYPE_HOME_NEW_GAMES = "b101";
    public static final String TYPE_HOME_SUBJECT = "c201";

    /**
     * 首页请求的头条广告的默认adposid
     */
    public static final int DEFAULT_ADPOSID_HEADLINE = 753;
    /**
     * 首页请求的专题的默认adposid
     */
    public static final int DEFAULT_ADPOSID_SUBJECT = 987;

    // ------------------排行页面相关-------------------
    public static final String TYPE_COL_GAME_LIST = "101";
    /**
     * Maps to KEYS_ARRAY_GMAE, the same array object used for b101 and the rank type.
     */
    public static final String TYPE_HOME_HOT_GAMES = "d1010";
    /**
     * Same text as the key value in URL_RANK_PAGE. The pairing of a type code with its URL rests
     * on matching text alone, and nothing in this class checks it.
     */
    public static final String TYPE_RANK = "102";
    
    //开测
    public static final String TYPE_BETA = "107";

    // ------------------分类页面相关-------------------
    public static final String URL_CATALOG_PAGE = NINE_GAME_HOST + "key=302&params=pstart|0^pcount|48^hasExcellent|1";
    /**
     * Three %d slots: catepos, pstart and pcount. Arguments 3, 0, 48 give
     * key=105&params=catepos|3^pstart|0^pcount|48.
     */
    public static final String URL_CATALOG_PAGE_DETAIL = NINE_GAME_HOST
            + "key=105&params=catepos|%d^pstart|%d^pcount|%d";
    /**
     * Only pstart and pcount vary here. The matching code, TYPE_CATALOG_EXCELLENT_LIST, maps to
     * KEYS_ARRAY_GMAE.
     */
    public static final String URL_CATALOG_EXCELLENT_DETAIL = NINE_GAME_HOST + "key=1012&params=pstart|%d^pcount|%d";
    /**
     * One %d slot for gid, so the id 42 gives key=701&params=gid|42. Under TYPE_GAME_CAPTURE_LIST
     * the map holds just two keys, imgUrl and isV.
     */
    public static final String URL_GAME_CAPTURE = NINE_GAME_HOST + "key=701&params=gid|%d";
    /**
     * Mixed slots. kwds takes any argument through %s, formatted by its toString; pstart and
     * pcount must be integral. The keyword text goes in as given, with no encoding in this class.
     */
    public static final String URL_GAME_SEARCH_RESULT = NINE_GAME_HOST + "key=104&params=kwds|%s^pstart|%d^pcount|%d";
    /**
     * Its URL, URL_CATALOG_PAGE, has fixed parameters (pstart 0, pcount 48, hasExcellent 1). The
     * key list for this type is built from catalog fields such as absPosId and cateType, not from
     * game: fields.
     */
    public static final String TYPE_CATALOG_LIST = "302";
    public static final String TYPE_CATALOG_DETAIL_LIST = "105";
    // 分类详细页面推荐tab展示的页面
    public static final String TYPE_CATALOG_EXCELLENT_LIST = "1012";
    public static final String TYPE_SEARCH_RESULT_LIST = "104";
    // ------------------游戏详情页面-------------------
    public static final String URL_GAME_DETAIL = NINE_GAME_HOST + "key=1&params=gid|%d";
    /**
     * In TYPE_KEYS_MAP this code maps to KEYS_ARRAY_GMAE, not to KEYS_ARRAY_GMAE_DETAIL.
     */
    public static final String TYPE_GAME_DETAIL_INFO = "1";
    /**
     * Same text as the key in URL_GAME_CAPTURE.
     */
    public static final String TYPE_GAME_CAPTURE_LIST = "701";

    // ------------------免费专区页面-------------------
    public static final String URL_FREE_GAME_LIST = NINE_GAME_HOST
            + "key=601&params=freeid|%1$s^pstart|%2$d^pcount|%3$d";
    /**
     * URL_FREE_GAME_LIST uses indexed slots %1$s, %2$d and %3$d. The free-zone id is therefore a
     * String argument, while the two paging values must be integral.
     */
    public static final String TYPE_FREE_GAME_LIST = "601";
    // ------------------游戏集合相关-------------------
    public static final String URL_COL_GAME_LIST = NINE_GAME_HOST
            + "key=101&params=colid|%1$s^pstart|%2$d^pcount|%3$d";
    // ------------------游戏专题相关-------------------
    public static final String TYPE_SUBJECT_GAME_LIST = "a601";
    /**
     * The three a601 keys go into TYPE_KEYS_MAP in the order desc, key, value, not in the order
     * declared here.
     */
    public static final String KEY_SUBJECT_GAME_LIST_VALUE = "qualityName";
    public static final String KEY_SUBJECT_GAME_LIST_KEY = "id";
    /**
     * Same text, orderId, as KEY_ORDER_ID and KEY_ORDERID.
     */
    public static final String KEY_SUBJECT_GAME_LIST_DESC = "orderId";

    /**
     * Both the key and the whole params string are supplied by the caller. With
     * TYPE_SUBJECT_GAME_LIST the result begins "key=a601&params=".
     */
    public static final String URL_SUBJECT_GAME_LIST = NINE_GAME_HOST + "key=%1$s&params=%2$s";
    // ------------------广告列表相关-------------------
    public static final String URL_AD_LIST = NINE_GAME_HOST + "key=201&params=adposid|%1$s^pstart|%2$d^pcount|%3$d";
    /**
     * Code 201 shares KEYS_ARRAY_AD with the two home-page ad blocks. URL_AD_LIST takes adposid
     * through %1$s, so an int such as DEFAULT_ADPOSID_HEADLINE can be passed; %s formats it as
     * 753.
     */
    public static final String TYPE_AD_LIST = "201";
    // ------------------公测列表相关-------------------
    public static final String URL_OPENBETA_LIST = NINE_GAME_HOST + "key=107&params=eventtype|4^pstart|0";

    // ------------------福利页面相关-------------------
    public static final String MOUDLE_GET_LAST_KA_LIST = "/api/op.ka.basic.getLatestKaList";
    /**
     * Unlike the NINE_GAME_HOST templates, this endpoint carries no query string and no
     * placeholders.
     */
    public static final String URL_GET_LAST_KA_LIST = API_HOST + MOUDLE_GET_LAST_KA_LIST;// 获取最新福利
    /**
     * A label for a response, not a key= value of any URL. Its key list starts with the same
     * eleven KA keys as TYPE_KA_DETAIL.
     */
    public static final String TYPE_KA_LASTEST = "ka_lastest_info";

    // 按gameIds查询礼包信息
    public static final String MOUDLE_GET_INFO_BY_GIDS = "/api/op.ka.basic.getInfoByGids";
    public static final String URL_GET_GAME_GIFT_BY_GIDS = API_HOST + MOUDLE_GET_INFO_BY_GIDS;

    // 按gameId查询礼包列表
    public static final String MOUDLE_GET_LAST_KA_LISTBY_GID = "/api/op.ka.basic.listByGid";
    public static final String URL_GET_KA_LIST_BY_GID = API_HOST + MOUDLE_GET_LAST_KA_LISTBY_GID;
    /**
     * Its key list holds both KEY_GMAE_ID (game:id) and KEY_GAME_ID (gameId), two different key
     * texts.
     */
    public static final String TYPE_ACTIVI_CODE = "basic_listByGid";

    // 按类型查询游戏事件列表
    public static final String MOUDLE_GET_GAME_LAST_BY_TYPE = "/api/game.event.listByType";
    public static final String URL_GET_GAME_LAST_BY_TYPE = API_HOST + MOUDLE_GET_GAME_LAST_BY_TYPE;
    /**
     * Maps to a list holding the same game keys, in the same order, as the TYPE_BETA list, which
     * includes the three eventinfo keys.
     */
    public static final String TYPE_QRY_GAME_LIST_BY_TYPE = "game.event.listByType";

    // 按礼包id批量同步
    public static final String MOUDLE_SYNC_KA_LIST_BY_IDS = "/api/op.ka.basic.listByKaIds";
    public static final String URL_SYNC_KA_LIST_BY_IDS = API_HOST + MOUDLE_SYNC_KA_LIST_BY_IDS;
    /**
     * Its key list pairs the two exchange times and gameId with exchangeValid and subscribeValid.
     */
    public static final String TYPE_SYNC_KA_LIST_BY_IDS = "basic.listByKaIds";

    // 福利领取
    public static final String MOUDLE_DIRECT_GET_KA = "/api/op.ka.activity.get";
    public static final String URL_DIRECT_GET_KA = API_HOST + MOUDLE_DIRECT_GET_KA;
    /**
     * Registered with just two keys, property and code.
     */
    public static final String TYPE_GET_KA = "activity.get.ka";

    // 福利领取
    public static final String MOUDLE_REGISTER_GET_KA = "/api/op.ka.activity.register";
    /**
     * Same path as MOUDLE_DIRECT_REGISTER_KA, so URL_REGISTER_GET_KA and URL_DIRECT_REGISTER_KA
     * are equal strings.
     */
    public static final String URL_REGISTER_GET_KA = API_HOST + MOUDLE_REGISTER_GET_KA;

    // 福利开通
    public static final String MOUDLE_DREDGE_THE_KA = "/api/op.ka.activity.dredge";
    /**
     * No type code is declared for the dredge, subscribe or cancel URLs, so keysOf has no entry
     * tied to them.
     */
    public static final String URL_DREDGE_THE_KA = API_HOST + MOUDLE_DREDGE_THE_KA;

    // 福利预定
    public static final String MOUDLE_SUBSCRIBE_THE_KA = "/api/op.ka.activity.subscribe";
    public static final String URL_SUBSCRIBE_THE_KA = API_HOST + MOUDLE_SUBSCRIBE_THE_KA;

    // 福利取消开通
    public static final String MOUDLE_CANCLE_THE_KA = "/api/op.ka.activity.cancel";
    public static final String URL_CANCLE_THE_KA = API_HOST + MOUDLE_CANCLE_THE_KA;

    // 礼包详情
    public static final String MOUDLE_GETKA_DETAIL = "/api/op.ka.basic.getDetail";
    public static final String URL_GET_KA_DETAIL = API_HOST + MOUDLE_GETKA_DETAIL;
    /**
     * Its key list repeats the first eleven keys of TYPE_KA_LASTEST. In place of ad and sole it
     * adds the exchange and get start and end times and property.
     */
    public static final String TYPE_KA_DETAIL = "ka_detail_info";

    // ka检查新消息通知接口
    public static final String MOUDLE_CHECK_BOOKED_GIFT_MSG = "/api/op.ka.msg.listByKaIds";
    public static final String URL_CHECK_BOOKED_GIFT_MSG = API_HOST + MOUDLE_CHECK_BOOKED_GIFT_MSG;
    /**
     * Its key list combines getStarttime, timeChanged and gameId with the msg:title and msg:body
     * keys.
     */
    public static final String TYPE_CHECK_BOOKED_GIFT_MSG = "op.ka.msg.listByKaIds";

    // 批量检测新游通知接口
    public static final String MOUDLE_CHECK_NET_GAME_MSG = "/api/game.msg.getNetGameInfoList";
    public static final String URL_CHECK_NET_GAME_MSG = API_HOST + MOUDLE_CHECK_NET_GAME_MSG;

    /**
     * A type code with no URL. Its keys are count, incrCount, gameId, gameName and icon.
     */
    public static final String TYPE_INSTALLED_GAME_KA_INFO = "installed_game_ka_info";

    /** 资讯接口 **/
    public static final String TYPE_GAME_GIFT_NEWS = "901";

    public static final String MOUDLE_DIRECT_REGISTER_KA = "/api/op.ka.activity.register";
    public static final String URL_DIRECT_REGISTER_KA = API_HOST + MOUDLE_DIRECT_REGISTER_KA;
    public static final String KEY_GAME_KA_GAME_NAME = "gameName";
    public static final String KEY_GAME_KA_GAME_ID = "gameId";
    public static final String KEY_GAME_KA_GAME_ICON = "icon";
    public static final String KEY_GAME_KA_COUNT = "count";
    public static final String KEY_GAME_KA_INCR_COUNT = "incrCount";
    /** 礼包相关 **/
    public static final String KEY_LASTEST_KA_ISSUE_FORM = "issueForm";

    public static final String KEY_LASTEST_KA_TOTAL_COUNT = "totalCount";
    public static final String KEY_LASTEST_KA_ASSIGNED_COUNT = "assignedCount";
    public static final String KEY_LASTEST_KA_TAO_COUNT = "taoCount";
    public static final String KEY_LASTEST_KA_BOOK_COUNT = "bookCount";

    public static final String KEY_LASTEST_KA_SOLE = "sole";
    public static final String KEY_LASTEST_KA_AD = "ad";
    public static final String KEY_LASTEST_KA_BODY = "body";
    public static final String KEY_LASTEST_KA_ICON = "icon";
    public static final String KEY_LASTEST_KA_NAME = "name";

    public static final String KEY_LASTEST_KA_SENCE_ID = "sceneId";
    public static final String KEY_LASTEST_KA_STATUS = "status";

    public static final String KEY_KA_CODE = "code";
    public static final String KEY_KA_PROPERTY = "property";
    public static final String KEY_KA_GET_START_TIME = "getStarttime";

    /**
     * Paired with KEY_KA_GET_START_TIME, and both appear only in the TYPE_KA_DETAIL list.
     */
    public static final String KEY_KA_GET_END_TIME = "getEndtime";

    public static final String KEY_EXCHANGE_START_TIME = "exchangeStarttime";
    public static final String KEY_EXCHANGE_END_TIME = "exchangeEndtime";
    public static final String KEY_BOOKED_GIFT_MSG_TITLE = "msg:title";
    public static final String KEY_BOOKED_GIFT_MSG_BODY = "msg:body";
    /**
     * gameId is also the text of KEY_GAME_KA_GAME_ID, KEY_GAME_ID and KEY_LASTEST_KA_GAME_ID, so
     * all four name one field.
     */
    public static final String KEY_BOOKED_GIFT_GAME_ID = "gameId";

    /**
     * Same text as KEY_KA_GET_START_TIME.
     */
    public static final String KEY_BOOKED_GIFT_GET_START_TIME = "getStarttime";
    public static final String KEY_BOOKED_GIFT_TIME_CHANGED = "timeChanged";

    public static final String KEY_GAME_ID = "gameId";
    public static final String KEY_ORDER_ID = "orderId";

    public static final String MOUDLE_COMBINE = "/combine";
    /**
     * A plain endpoint with no type code or key list in this class.
     */
    public static final String URL_COMBINE = API_HOST + MOUDLE_COMBINE;

    // **************** 游戏明细字段 *****************
    public static final String KEY_GMAE_ID = "game:id";
    /**
     * Game fields are named "game:<field>", package fields "gpkg:<field>", and data-package fields
     * "gpkg:dataPkgsField:<field>". The prefix is part of the key text, so renaming it changes the
     * key.
     */
    public static final String KEY_GMAE_NAME = "game:name";
    public static final String KEY_GMAE_CATEGORY = "game:category";
    public static final String KEY_GMAE_LOGO_URL = "game:logourl";
    public static final String KEY_GMAE_MODIFY_TIME = "game:modifyTime";
    public static final String KEY_GMAE_DOWN_STAT_TOTAL = "game:downstatTotal";
    public static final String KEY_GMAE_AVRG_SCORE = "game:avrgScore";
    public static final String KEY_GMAE_VERSION = "game:version";
    public static final String KEY_GMAE_LANGUAGE_DESC = "game:langDesc";
    public static final String KEY_GMAE_COMMENTS = "game:commentTotal";
    public static final String KEY_GMAE_APAD_FLAG = "game:apad";
    public static final String KEY_GMAE_SINGLE_PLAYER = "game:issimple";
    public static final String KEY_GMAE_GIFTING = "game:gifting";
    public static final String KEY_GMAE_HAS_SVR = "game:hasSvr";
    public static final String KEY_GMAE_SVR_URL = "game:svrUrl";
    public static final String KEY_GMAE_EXCELLENT = "game:excellent";

    public static final String KEY_GMAE_PKG_ID = "gpkg:id";
    public static final String KEY_GMAE_PKG_GAME_ID = "gpkg:gameId";
    public static final String KEY_GMAE_PKG_DOWN_URL = "gpkg:downUrl";
    public static final String KEY_GMAE_PKG_NAME = "gpkg:name";
    public static final String KEY_GMAE_PKG_FILE_SIZE = "gpkg:fileSize";
    public static final String KEY_GMAE_PKG_PKGNAME = "gpkg:packageName";
    public static final String KEY_GMAE_PKG_VERNAME = "gpkg:versionName";
    public static final String KEY_GMAE_PKG_VERCODE = "gpkg:orgVersionCode";

    public static final String KEY_GMAE_PKG_SIGNMD5 = "gpkg:signMD5";
    public static final String KEY_GMAE_PKG_TYPE = "gpkg:type";
    public static final String KEY_GMAE_PKG_GAME_TYPE = "gpkg:gameType";
    /**
     * hasDataPkgs and datapkgInstallPath appear in KEYS_ARRAY_GMAE_DETAIL and the TYPE_BETA and
     * event-list arrays, but not in KEYS_ARRAY_GMAE.
     */
    public static final String KEY_GMAE_PKG_HAS_DATA_PKGS = "gpkg:hasDataPkgs";
    public static final String KEY_GMAE_PKG_VER_UPDATE_DESC = "gpkg:versionUpdateDesc";
    public static final String KEY_GMAE_PKG_DATA_PKG_INSTALL_PATH = "gpkg:datapkgInstallPath";

    public static final String KEY_GMAE_PKG_DATA_PKG_IDS = "gpkg:dataPackageIds";
    /**
     * Of the arrays in this class, KEYS_ARRAY_GMAE is the only one that lists the dataPkgsField
     * keys. Types mapped to it get these keys; the TYPE_BETA and event-list arrays do not.
     */
    public static final String KEY_GMAE_PKG_FIELD_ID = "gpkg:dataPkgsField:id";
    public static final String KEY_GMAE_PKG_FIELD_GMAE_ID = "gpkg:dataPkgsField:gameId";

    public static final String KEY_GMAE_PKG_FIELD_NAME = "gpkg:dataPkgsField:name";
    public static final String KEY_GMAE_PKG_FIELD_DOWN_URL = "gpkg:dataPkgsField:downUrl";
    public static final String KEY_GMAE_PKG_FIELD_TYPE = "gpkg:dataPkgsField:type";
    public static final String KEY_GMAE_PKG_FIELD_LOGO_IMAGE_PATH = "gpkg:dataPkgsField:logoImagePath";
    public static final String KEY_GMAE_PKG_FIELD_SIGNMD5 = "gpkg:dataPkgsField:signMD5";
    public static final String KEY_GMAE_PKG_FIELD_FILE_SIZE = "gpkg:dataPkgsField:fileSize";
    public static final String KEY_GMAE_PKG_FIELD_VERCODE = "gpkg:dataPkgsField:versionCode";
    public static final String KEY_GMAE_PKG_FIELD_ROOT_ENTRIES = "gpkg:dataPkgsField:datapkgRootEntries";
    public static final String KEY_GMAE_PKG_FIELD_INSTALL_PATH = "gpkg:dataPkgsField:datapkgInstallPath";
    public static final String KEY_GMAE_PKG_FIELD_VERNAME = "gpkg:dataPkgsField:versionName";
    public static final String KEY_GMAE_PKG_FIELD_VER_UPDATE_DESC = "gpkg:dataPkgsField:versionUpdateDesc";

    /**
     * The keys from shortName through nameLen are in KEYS_ARRAY_GMAE_DETAIL and the TYPE_BETA and
     * event-list arrays, but not in KEYS_ARRAY_GMAE.
     */
    public static final String KEY_GMAE_SHORT_NAME = "game:shortName";
    public static final String KEY_GMAE_OPERATION_TYPE = "game:operationType";
    public static final String KEY_GMAE_OPERATION_STATUS = "game:operationStatus";
    public static final String KEY_GMAE_UPLOAD_TIME = "game:uploadTime";
    public static final String KEY_GMAE_DOWN_STAT_MONTH = "game:downstatMonth";
    public static final String KEY_GMAE_DOWN_STAT_WEEK = "game:downstatWeek";
    public static final String KEY_GMAE_DOWNTYPE = "game:downtype";
    public static final String KEY_GMAE_NAME_LEN = "game:nameLen";

    /**
     * The three eventinfo keys appear only in the TYPE_BETA and TYPE_QRY_GAME_LIST_BY_TYPE arrays.
     */
    public static final String KEY_GAME_EVENT_INFO_BEGIN_TIME = "eventinfo:beginTime";
    public static final String KEY_GAME_EVENT_INFO_DIM_BEGIN_TIME = "eventinfo:dimBeginTime";
    public static final String KEY_GAME_EVENT_INFO_TITLE = "eventinfo:title";

    /** 游戏资讯 **/
    public static final String KEY_GAME_GIFT_NEWS_TITLE = "title";
    public static final String KEY_GAME_GIFT_NEWS_ID = "newsId";
    public static final String KEY_GAME_GIFT_NEWS_URL = "url";

    /**
     * Nine types share this one array object in TYPE_KEYS_MAP: b101, d1010, 102, 105, 1012, 104,
     * 1, 601 and 101. The map holds this same array, so a change to its elements shows up for all
     * nine.
     */
    public static final String[] KEYS_ARRAY_GMAE = new String[] { KEY_GMAE_ID, KEY_GMAE_NAME, KEY_GMAE_CATEGORY,
            KEY_GMAE_LOGO_URL, KEY_GMAE_MODIFY_TIME, KEY_GMAE_DOWN_STAT_TOTAL, KEY_GMAE_AVRG_SCORE, KEY_GMAE_VERSION,
            KEY_GMAE_LANGUAGE_DESC, KEY_GMAE_COMMENTS, KEY_GMAE_APAD_FLAG, KEY_GMAE_SINGLE_PLAYER, KEY_GMAE_GIFTING,
            KEY_GMAE_HAS_SVR, KEY_GMAE_SVR_URL, KEY_GMAE_EXCELLENT, KEY_GMAE_PKG_ID, KEY_GMAE_PKG_GAME_ID,
            KEY_GMAE_PKG_DOWN_URL, KEY_GMAE_PKG_NAME, KEY_GMAE_PKG_FILE_SIZE, KEY_GMAE_PKG_DATA_PKG_IDS,
            KEY_GMAE_PKG_PKGNAME, KEY_GMAE_PKG_VERNAME, KEY_GMAE_PKG_VERCODE, KEY_GMAE_PKG_SIGNMD5, KEY_GMAE_PKG_TYPE,
            KEY_GMAE_PKG_GAME_TYPE, KEY_GMAE_PKG_VER_UPDATE_DESC, KEY_GMAE_PKG_FIELD_ID, KEY_GMAE_PKG_FIELD_GMAE_ID,
            KEY_GMAE_PKG_FIELD_DOWN_URL, KEY_GMAE_PKG_FIELD_NAME, KEY_GMAE_PKG_FIELD_FILE_SIZE,
            KEY_GMAE_PKG_FIELD_INSTALL_PATH, KEY_GMAE_PKG_FIELD_ROOT_ENTRIES, KEY_GMAE_PKG_FIELD_VERNAME,
            KEY_GMAE_PKG_FIELD_VERCODE, KEY_GMAE_PKG_FIELD_LOGO_IMAGE_PATH, KEY_GMAE_PKG_FIELD_SIGNMD5,
            KEY_GMAE_PKG_FIELD_TYPE, KEY_GMAE_PKG_FIELD_VER_UPDATE_DESC };

    /**
     * Compared with KEYS_ARRAY_GMAE, it drops the dataPkgsField keys and adds datapkgInstallPath,
     * hasDataPkgs and the game keys from shortName through nameLen. The TYPE_BETA and event-list
     * arrays repeat its entries in the same order as separate copies, so editing this array does
     * not change them. The trailing comma adds no element.
     */
    public static final String[] KEYS_ARRAY_GMAE_DETAIL = new String[] { KEY_GMAE_ID, KEY_GMAE_NAME, KEY_GMAE_CATEGORY,
            KEY_GMAE_LOGO_URL, KEY_GMAE_MODIFY_TIME, KEY_GMAE_DOWN_STAT_TOTAL, KEY_GMAE_AVRG_SCORE, KEY_GMAE_VERSION,
            KEY_GMAE_LANGUAGE_DESC, KEY_GMAE_COMMENTS, KEY_GMAE_APAD_FLAG, KEY_GMAE_SINGLE_PLAYER, KEY_GMAE_GIFTING,
            KEY_GMAE_PKG_ID, KEY_GMAE_PKG_GAME_ID, KEY_GMAE_PKG_DOWN_URL, KEY_GMAE_PKG_NAME, KEY_GMAE_PKG_FILE_SIZE,
            KEY_GMAE_PKG_DATA_PKG_IDS, KEY_GMAE_PKG_PKGNAME, KEY_GMAE_PKG_VERNAME, KEY_GMAE_PKG_VERCODE,
            KEY_GMAE_PKG_SIGNMD5, KEY_GMAE_PKG_TYPE, KEY_GMAE_PKG_GAME_TYPE, KEY_GMAE_PKG_VER_UPDATE_DESC,
            KEY_GMAE_PKG_DATA_PKG_INSTALL_PATH, KEY_GMAE_PKG_HAS_DATA_PKGS, KEY_GMAE_SHORT_NAME,
            KEY_GMAE_OPERATION_TYPE, KEY_GMAE_OPERATION_STATUS, KEY_GMAE_UPLOAD_TIME, KEY_GMAE_DOWN_STAT_MONTH,
            KEY_GMAE_DOWN_STAT_WEEK, KEY_GMAE_DOWNTYPE, KEY_GMAE_NAME_LEN, KEY_GMAE_HAS_SVR, KEY_GMAE_SVR_URL,
            KEY_GMAE_EXCELLENT,

    };

    /**
     * The literal texts equal KEY_ID, KEY_ALINK, KEY_LOGO and KEY_TITLE but do not reference those
     * constants, so editing a constant leaves this array as it is.
     */
    public static final String[] KEYS_ARRAY_AD = new String[] { "id", "alink", "logo", "title" };

    public static final String KEY_ALINK = "alink";

    public static final String KEY_ID = "id";

    public static final String KEY_TITLE = "title";
    public static final String KEY_ABS_POS_ID = "absPosId";
    public static final String KEY_NAME = "name";
    public static final String KEY_SUBSCRIBE_VALID = "subscribeValid";
    public static final String KEY_NEV_LOGO = "navLogo";
    public static final String KEY_LOGO = "logo";
    public static final String KEY_TOTAL = "total";
    public static final String KEY_FRONT_ICON = "frontIcon";
    public static final String KEY_INS_COL_ID = "insColId";
    public static final String KEY_CAPTURE_IMG_URL = "imgUrl";
    public static final String KEY_CAPTURE_IS_V = "isV";
    public static final String KEY_ORDERID = "orderId";
    public static final String KEY_CATELOG_TYPE = "cateType";
    public static final String KEY_EXCHANGE_VALID = "exchangeValid";
    /**
     * Same text as the game:hotValue literal in the TYPE_EXPECT array.
     */
    public static final String KEY_EXPECT_HOTVALUE = "game:hotValue";

    public final static String DEFAULT_EXCELLENT_CATELOG_TYPE = "yzyx";

    /**
     * None of these four response keys appears in any array held by TYPE_KEYS_MAP.
     */
    public static final String KEY_RESPONSE_STATE_CODE = "state:code";
    public static final String KEY_RESPONSE_STATE_MSG = "state:msg";
    public static final String KEY_RESPONSE_DAYA = "data";
    public static final String KEY_RESPONSE_ID = "id";

    /**
     * Private, and written only by the static block below. Class initialization completes before
     * other code can call keysOf, so later lookups read a fully built map.
     */
    private static final HashMap<String, String[]> TYPE_KEYS_MAP = new HashMap<String, String[]>();

    static {
        // Every put stores the array reference itself, so types registered with the same array
        // share it. Each type code is put once; a second put with the same code would replace the
        // first entry.
        TYPE_KEYS_MAP.put(TYPE_HOME_BANNER, KEYS_ARRAY_AD);
        TYPE_KEYS_MAP.put(TYPE_HOME_SUBJECT, KEYS_ARRAY_AD);

        TYPE_KEYS_MAP.put(TYPE_HOME_NEW_GAMES, KEYS_ARRAY_GMAE);
        TYPE_KEYS_MAP.put(TYPE_HOME_HOT_GAMES, KEYS_ARRAY_GMAE);
        TYPE_KEYS_MAP.put(TYPE_RANK, KEYS_ARRAY_GMAE);
        // A separate inline array for TYPE_BETA. The trailing comma after the last eventinfo key
        // is legal Java and adds no null entry.
        TYPE_KEYS_MAP.put(TYPE_BETA, new String[] { KEY_GMAE_ID, KEY_GMAE_NAME, KEY_GMAE_CATEGORY, KEY_GMAE_LOGO_URL,
                KEY_GMAE_MODIFY_TIME, KEY_GMAE_DOWN_STAT_TOTAL, KEY_GMAE_AVRG_SCORE, KEY_GMAE_VERSION,
                KEY_GMAE_LANGUAGE_DESC, KEY_GMAE_COMMENTS, KEY_GMAE_APAD_FLAG, KEY_GMAE_SINGLE_PLAYER,
                KEY_GMAE_GIFTING, KEY_GMAE_PKG_ID, KEY_GMAE_PKG_GAME_ID, KEY_GMAE_PKG_DOWN_URL, KEY_GMAE_PKG_NAME,
                KEY_GMAE_PKG_FILE_SIZE, KEY_GMAE_PKG_DATA_PKG_IDS, KEY_GMAE_PKG_PKGNAME, KEY_GMAE_PKG_VERNAME,
                KEY_GMAE_PKG_VERCODE, KEY_GMAE_PKG_SIGNMD5, KEY_GMAE_PKG_TYPE, KEY_GMAE_PKG_GAME_TYPE,
                KEY_GMAE_PKG_VER_UPDATE_DESC, KEY_GMAE_PKG_DATA_PKG_INSTALL_PATH, KEY_GMAE_PKG_HAS_DATA_PKGS,
                KEY_GMAE_SHORT_NAME, KEY_GMAE_OPERATION_TYPE, KEY_GMAE_OPERATION_STATUS, KEY_GMAE_UPLOAD_TIME,
                KEY_GMAE_DOWN_STAT_MONTH, KEY_GMAE_DOWN_STAT_WEEK, KEY_GMAE_DOWNTYPE, KEY_GMAE_NAME_LEN,
                KEY_GMAE_HAS_SVR, KEY_GMAE_SVR_URL, KEY_GMAE_EXCELLENT,

                KEY_GAME_EVENT_INFO_TITLE, KEY_GAME_EVENT_INFO_BEGIN_TIME, KEY_GAME_EVENT_INFO_DIM_BEGIN_TIME,

        });
        // Seven catalog keys, from absPosId to cateType, in the order they are listed.
        TYPE_KEYS_MAP.put(TYPE_CATALOG_LIST, new String[] { KEY_ABS_POS_ID, KEY_ORDERID, KEY_NAME, KEY_FRONT_ICON,
                KEY_INS_COL_ID, KEY_TOTAL, KEY_CATELOG_TYPE });
        TYPE_KEYS_MAP.put(TYPE_CATALOG_DETAIL_LIST, KEYS_ARRAY_GMAE);
        TYPE_KEYS_MAP.put(TYPE_CATALOG_EXCELLENT_LIST, KEYS_ARRAY_GMAE);
        TYPE_KEYS_MAP.put(TYPE_SEARCH_RESULT_LIST, KEYS_ARRAY_GMAE);
        // The capture list is registered with just imgUrl and isV.
        TYPE_KEYS_MAP.put(TYPE_GAME_CAPTURE_LIST, new String[] { KEY_CAPTURE_IMG_URL, KEY_CAPTURE_IS_V });
        TYPE_KEYS_MAP.put(TYPE_GAME_DETAIL_INFO, KEYS_ARRAY_GMAE);
        TYPE_KEYS_MAP.put(TYPE_FREE_GAME_LIST, KEYS_ARRAY_GMAE);
        TYPE_KEYS_MAP.put(TYPE_COL_GAME_LIST, KEYS_ARRAY_GMAE);

        // The order is desc, key, value, that is orderId, id, qualityName.
        TYPE_KEYS_MAP.put(TYPE_SUBJECT_GAME_LIST, new String[] { KEY_SUBJECT_GAME_LIST_DESC,
                KEY_SUBJECT_GAME_LIST_KEY, KEY_SUBJECT_GAME_LIST_VALUE });

        TYPE_KEYS_MAP.put(TYPE_KA_LASTEST, new String[] { KEY_LASTEST_KA_BODY, KEY_LASTEST_KA_BOOK_COUNT,
                KEY_LASTEST_KA_TOTAL_COUNT, KEY_LASTEST_KA_ASSIGNED_COUNT, KEY_LASTEST_KA_TAO_COUNT,
                KEY_LASTEST_KA_SENCE_ID, KEY_LASTEST_KA_NAME, KEY_LASTEST_KA_ISSUE_FORM, KEY_LASTEST_KA_STATUS,
                KEY_LASTEST_KA_ICON, KEY_GAME_ID, KEY_LASTEST_KA_AD, KEY_LASTEST_KA_SOLE

        });
        TYPE_KEYS_MAP.put(TYPE_KA_DETAIL, new String[] { KEY_LASTEST_KA_BODY, KEY_LASTEST_KA_BOOK_COUNT,
                KEY_LASTEST_KA_TOTAL_COUNT, KEY_LASTEST_KA_ASSIGNED_COUNT, KEY_LASTEST_KA_TAO_COUNT,
                KEY_LASTEST_KA_SENCE_ID, KEY_LASTEST_KA_NAME, KEY_LASTEST_KA_ISSUE_FORM, KEY_LASTEST_KA_STATUS,
                KEY_LASTEST_KA_ICON, KEY_GAME_ID, KEY_EXCHANGE_START_TIME, KEY_EXCHANGE_END_TIME,

                KEY_KA_GET_START_TIME, KEY_KA_GET_END_TIME, KEY_KA_PROPERTY

        });

        // The trailing blank lines inside these braces add no entries.
        TYPE_KEYS_MAP.put(TYPE_SYNC_KA_LIST_BY_IDS, new String[] {

                KEY_EXCHANGE_START_TIME, KEY_EXCHANGE_END_TIME, KEY_GAME_ID, KEY_EXCHANGE_VALID, KEY_SUBSCRIBE_VALID

        });

        TYPE_KEYS_MAP.put(TYPE_GET_KA, new String[] { KEY_KA_PROPERTY, KEY_KA_CODE

        });

        // Same content as the TYPE_BETA array, but built as its own array, so the two must be
        // edited separately to stay alike.
        TYPE_KEYS_MAP.put(TYPE_QRY_GAME_LIST_BY_TYPE, new String[] { KEY_GMAE_ID, KEY_GMAE_NAME, KEY_GMAE_CATEGORY,
                KEY_GMAE_LOGO_URL, KEY_GMAE_MODIFY_TIME, KEY_GMAE_DOWN_STAT_TOTAL, KEY_GMAE_AVRG_SCORE,
                KEY_GMAE_VERSION, KEY_GMAE_LANGUAGE_DESC, KEY_GMAE_COMMENTS, KEY_GMAE_APAD_FLAG,
                KEY_GMAE_SINGLE_PLAYER, KEY_GMAE_GIFTING, KEY_GMAE_PKG_ID, KEY_GMAE_PKG_GAME_ID,
                KEY_GMAE_PKG_DOWN_URL, KEY_GMAE_PKG_NAME, KEY_GMAE_PKG_FILE_SIZE, KEY_GMAE_PKG_DATA_PKG_IDS,
                KEY_GMAE_PKG_PKGNAME, KEY_GMAE_PKG_VERNAME, KEY_GMAE_PKG_VERCODE, KEY_GMAE_PKG_SIGNMD5,
                KEY_GMAE_PKG_TYPE, KEY_GMAE_PKG_GAME_TYPE, KEY_GMAE_PKG_VER_UPDATE_DESC,
                KEY_GMAE_PKG_DATA_PKG_INSTALL_PATH, KEY_GMAE_PKG_HAS_DATA_PKGS, KEY_GMAE_SHORT_NAME,
                KEY_GMAE_OPERATION_TYPE, KEY_GMAE_OPERATION_STATUS, KEY_GMAE_UPLOAD_TIME, KEY_GMAE_DOWN_STAT_MONTH,
                KEY_GMAE_DOWN_STAT_WEEK, KEY_GMAE_DOWNTYPE, KEY_GMAE_NAME_LEN, KEY_GMAE_HAS_SVR, KEY_GMAE_SVR_URL,
                KEY_GMAE_EXCELLENT,

                KEY_GAME_EVENT_INFO_TITLE, KEY_GAME_EVENT_INFO_BEGIN_TIME, KEY_GAME_EVENT_INFO_DIM_BEGIN_TIME,

        });

        // Each of these five keys is declared above with the KEY_GAME_KA_ prefix.
        TYPE_KEYS_MAP.put(TYPE_INSTALLED_GAME_KA_INFO, new String[] { KEY_GAME_KA_COUNT, KEY_GAME_KA_INCR_COUNT,
                KEY_GAME_KA_GAME_ID, KEY_GAME_KA_GAME_NAME, KEY_GAME_KA_GAME_ICON

        });

        TYPE_KEYS_MAP.put(TYPE_GAME_GIFT_NEWS, new String[] { KEY_GAME_GIFT_NEWS_TITLE, KEY_GAME_GIFT_NEWS_ID,
                KEY_GAME_GIFT_NEWS_URL

        });

        TYPE_KEYS_MAP.put(TYPE_CHECK_BOOKED_GIFT_MSG, new String[] { KEY_BOOKED_GIFT_GET_START_TIME,

        KEY_BOOKED_GIFT_TIME_CHANGED, KEY_BOOKED_GIFT_GAME_ID,

        KEY_BOOKED_GIFT_MSG_TITLE, KEY_BOOKED_GIFT_MSG_BODY

        });

        // Registers code 201 with the same KEYS_ARRAY_AD object used for a201 and c201.
        TYPE_KEYS_MAP.put(TYPE_AD_LIST, KEYS_ARRAY_AD);

        // TYPE_EXPECT is declared after this block. The qualified reference compiles, and it
        // already holds its text, because a static final String set from a literal is a constant
        // variable whose value is fixed before any static initializer runs. The array mixes
        // constants with literals such as "game:logourl" that equal KEY_GMAE_LOGO_URL without
        // referencing it.
        TYPE_KEYS_MAP.put(BusinessConst.TYPE_EXPECT,

        new String[] { KEY_GMAE_ID, KEY_GMAE_NAME, KEY_GMAE_OPERATION_STATUS, "game:logourl", "game:commentTotal",
                "game:hotValue", "game:category", "game:version", "gpkg:fileSize", "gpkg:downUrl", "game:avrgScore",
                "gpkg:name", "gpkg:packageName", "game:downstatTotal", "game:modifyTime" }

        );
        // Lists both game:id and gameId, plus the name, body, bookCount, totalCount and icon KA
        // keys.
        TYPE_KEYS_MAP.put(TYPE_ACTIVI_CODE, new String[] { KEY_GMAE_ID, KEY_LASTEST_KA_NAME,
                KEY_LASTEST_KA_BODY, KEY_LASTEST_KA_BOOK_COUNT, KEY_LASTEST_KA_TOTAL_COUNT, KEY_LASTEST_KA_ICON,
                KEY_GAME_ID

        });

    }

    /**
     * The private constructor together with the final class means callers use only the static
     * members.
     */
    private BusinessConst() {
    }

    /**
     * Returns the array stored for the type, or null for any code not registered. That includes
     * the combined home key a201-b101-c201, and null itself, since HashMap allows a null lookup.
     * The caller gets the shared array, not a copy, so writing into it changes what later calls
     * return for every type mapped to that array.
     */
    public static String[] keysOf(String type) {
        return TYPE_KEYS_MAP.get(type);
    }

    /**
     * URL_EXPECT_LIST repeats this path text instead of using MOUDLE_EXPECT. Both give the same
     * string, but editing only MOUDLE_EXPECT would leave the URL unchanged.
     */
    public static final String MOUDLE_EXPECT = "/api/game.categoryRank.getGameList";
    public static final String URL_EXPECT_LIST = API_HOST + "/api/game.categoryRank.getGameList";

    /**
     * Used as a map key in the static block above, which can read it before this declaration
     * because it is a constant.
     */
    public static final String TYPE_EXPECT = "game_categoryRank_getGameList";
    /**
     * Another gameId key, equal in text to KEY_GAME_ID.
     */
    public static final String KEY_LASTEST_KA_GAME_ID = "gameId";

    /**
     * Holds just two int constants, 0 and 9, and no state.
     */
    public static final class ExcellentConst {
        public final static int NOT_EXCELLENT = 0;
        public final static int EXCELLENT = 9;
    }

    /**
     * Initialized on its own first use, not with BusinessConst. Its fields read outer URLs that
     * are not constants, so BusinessConst is initialized first and the URLs already exist. Each
     * DataKey receives the raw template with placeholders such as %d still in it, so RANK_PAGE is
     * built from the unformatted rank URL.
     */
    public static class DataStoreKeys {
        // 首页获取key
        public static final DataKey MAIN_PAGE = new DataKey(URL_HOME_PAGE);
        // 排行页面获取key
        public static final DataKey RANK_PAGE = new DataKey(URL_RANK_PAGE);
        // 分类页面获取key
        public static final DataKey CATALOG_PAGE = new DataKey(URL_CATALOG_PAGE);
        // 分类详细页面获取key
        public static final DataKey CATALOG_DETAIL = new DataKey(URL_CATALOG_PAGE_DETAIL);
        // 分类推荐详细页面获取key
        public static final DataKey CATALOG_EXCELLENT = new DataKey(URL_CATALOG_EXCELLENT_DETAIL);
        // 游戏截图获取key
        public static final DataKey GAME_CAPTURE = new DataKey(URL_GAME_CAPTURE);
        // 游戏搜索结果获取key
        public static final DataKey GAME_SEARCH_RESULT = new DataKey(URL_GAME_SEARCH_RESULT);
        // 游戏详细数据获取key
        public static final DataKey GAME_DETAIL_INFO = new DataKey(URL_GAME_DETAIL);
        // 免费专区列表
        public static final DataKey FREE_GAME_LIST = new DataKey(URL_FREE_GAME_LIST);
        // 游戏集合
        public static final DataKey COL_GAME_LIST = new DataKey(URL_COL_GAME_LIST);

        // 专题
        public static final DataKey SUBJECT_GAME_LIST = new DataKey(URL_SUBJECT_GAME_LIST);

        // 广告
        public static final DataKey AD_LIST = new DataKey(URL_AD_LIST);
        // 公测
        public static final DataKey OPENBETA_PAGE = new DataKey(URL_OPENBETA_LIST);
    }

}
