/*
 * Builds the client's API request URLs and payloads and sends them through HttpWrapper,
 * HttpDownloader or the HttpClientHolder client, returning parsed JSON, raw text, a status flag or
 * the raw response. Nearly every endpoint starts from buildUrl, which opens the query string with
 * device and build parameters, so endpoint methods add their own fields with a leading ampersand.
 * The upgradable-apps list is cached three ways: a static JSONObject, a static timestamp and a
 * SharedPreferences copy, all updated inside the lock. getCommonParams keeps separate static
 * caches for native and web callers.
 */
package cn.brivovia.gamemanagerhd.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.util.GzipUtil;
import cn.brivovia.gamemanagerhd.util.PackageUtil;
import cn.brivovia.gamemanagerhd.util.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrivoViaApi {
	/**
	 * Last upgradable-apps response held in memory; null after a reply that carries a data key or
	 * has an empty body.
	 */
	private static JSONObject cachedUpgradableApps = null;
	/**
	 * Epoch millis of the last successful fetch or of an adopted preference timestamp; 0 marks a
	 * check as due, and every failed fetch resets it to 0.
	 */
	private static long lastUpgradeCheckTime = 0;
	/**
	 * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
	 */
	private static final long TTL = 10 * 60 * 1000;
	/**
	 * Common-parameter objects built once per caller kind by getCommonParams and then reused as
	 * they are, so values such as the network name stay as they were at the first build.
	 */
	private static JSONObject cachedNativeInfo;
	private static JSONObject cachedH5Info;

	/**
	 * Serializes getUpgradableApps so only one caller at a time loads the cache or fetches.
	 */
	private static final Object lock = new Object();

	/**
	 * True only when more than TTL has passed: last check at 1,000,000 and now 1,700,000 gives
	 * 700,000 > 600,000, so stale; exactly 600,000 is not stale.
	 */
	private static boolean isStale(long timeMillis) {
		return (System.currentTimeMillis() - timeMillis) > TTL;
	}

	/**
	 * A zero timestamp means never checked or last attempt failed, so it counts as due whatever
	 * the clock says.
	 */
	public static boolean isUpgradeCheckDue() {
		return lastUpgradeCheckTime == 0 || isStale(lastUpgradeCheckTime);
	}

	/**
	 * Returns the upgradable-apps JSON from memory while within TTL, else from the preference copy
	 * if its stored timestamp is fresh, else by posting the installed-apps array gzipped to the
	 * server. forceFetch skips both caches. After a failed fetch the previous in-memory value is
	 * returned, which may be null.
	 */
	public static JSONObject getUpgradableApps(JSONArray apps,
			boolean forceFetch, Context ctx) {
		JSONObject result = null;
		InputStream is = null;
		synchronized (lock) {
			if (forceFetch || isUpgradeCheckDue()) {
				// Multi-process mode reloads the preference file, so a copy written by another
				// process is seen here.
				SharedPreferences pref = ctx.getSharedPreferences(
						"BrivoViaClient",
						Context.MODE_MULTI_PROCESS);
				String jsonText = null;
				if (!forceFetch) {
					long lastCheckTime = pref
							.getLong(
									"pref_upgradable_apps_last_check_time",
									0l);
					// The disk copy is fresh: adopting its timestamp keeps later calls on the
					// memory cache until that same TTL runs out. If the stored text is missing or
					// does not parse, whatever is already in memory is returned.
					if ((lastCheckTime + TTL) > System.currentTimeMillis()) {
						lastUpgradeCheckTime = lastCheckTime;
						jsonText = pref
								.getString(
										"pref_upgradable_apps",
										null);
						if (jsonText != null) {
							try {
								cachedUpgradableApps = new JSONObject(
										jsonText);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// Returning here releases the lock and skips the network entirely.
						return cachedUpgradableApps;
					}
				}
				HttpEntity entity = null;
				GZIPInputStream gis = null;
				try {
					StringBuilder url = buildUrl(ctx,
							"/tclient/getupdatableapps.html");
					// Two attempts; postGzip stops at the first non-null response, so a non-200
					// reply is not retried there.
					HttpResponse response = HttpWrapper.postGzip(
							url.toString(), apps.toString().getBytes("utf-8"), 2);

					if (response != null
							&& response.getStatusLine().getStatusCode() == 200) {
						entity = response.getEntity();
						is = entity.getContent();
						// The body is always unwrapped as gzip without looking at
						// Content-Encoding; a plain body makes GZIPInputStream throw, which lands
						// in the catch below.
						gis = new GZIPInputStream(is);
						jsonText = HttpWrapper.readStream(gis);
						SharedPreferences.Editor editor = pref.edit();
						if (jsonText != null) {
							cachedUpgradableApps = new JSONObject(jsonText);
							if (!cachedUpgradableApps.has("data")) {// 比较特殊，如果返回data可用的列表的话，就不使用缓存了。
								editor.putString(
										"pref_upgradable_apps",
										jsonText);
							} else {
								cachedUpgradableApps = null;
								editor.remove("pref_upgradable_apps");
							}
						} else {
							cachedUpgradableApps = null;
							editor.remove("pref_upgradable_apps");
						}
						// The timestamp is stored even when the cache was cleared, so after a data
						// reply non-forced calls return null until TTL expires.
						lastUpgradeCheckTime = System.currentTimeMillis();
						editor.putLong(
								"pref_upgradable_apps_last_check_time",
								lastUpgradeCheckTime);
						editor.commit();
					} else {
						if (response != null) {
							entity = response.getEntity();
						}
						// Zeroing the time makes the next call fetch again, while the old cached
						// object stays in place and is returned now.
						lastUpgradeCheckTime = 0;
					}
				} catch (Exception e) {
					lastUpgradeCheckTime = 0;
					e.printStackTrace();
				} finally {
					// Gzip wrapper first, then the raw stream, then the entity is drained so the
					// connection goes back to the client.
					CommonUtil.closeQuietly(gis);
					CommonUtil.closeQuietly(is);
					CommonUtil.consumeQuietly(entity);
				}
				result = cachedUpgradableApps;
			} else {
				result = cachedUpgradableApps;
			}
		}
		return result;
	}

	/**
	 * 查询游戏的信息，传递数据gzip压缩
	 */
	public static JSONObject getGameInfos(JSONArray apps, Context ctx) {

		// Plain gzip path: postGzipJson sends with Content-Encoding gzip and reads the reply as
		// gzip; null on any failure or when the reply is the literal {}.
		JSONObject result = null;
		try {
			StringBuilder url = buildUrl(ctx,
					"/getgameinfos.html");
			result = HttpWrapper.postGzipJson(url.toString(),
					apps.toString().getBytes("utf-8"));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static JSONObject checkAppIsGame(String pkgs, Context ctx) {

		// postJson, despite its name, goes through the M9Encode path and readGzipStream, not the
		// plain gzip path used by getGameInfos.
		JSONObject result = null;
		try {
			StringBuilder url = buildUrl(ctx,
					"/tclient/checkappisgame.html");
			result = HttpWrapper.postJson(url.toString(),
					pkgs.getBytes("utf-8"));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns a mutable builder so callers can append parameters; the query already starts with
	 * ?platform=, so anything appended must begin with &. Values go in as the helpers return them,
	 * with no further encoding here.
	 */
	public static StringBuilder buildUrl(Context ctx, String urlPath) {
		StringBuilder url = new StringBuilder(BrivoViaClientApplication
				.getInstance().getApiHost());
		url.append(urlPath);
		url.append("?platform=").append("apad");
		url.append("&version=").append(PackageUtil.getVersionName(ctx));
		url.append("&uuid=").append(CommonUtil.getUuid(ctx));
		url.append("&ch=").append(CommonUtil.getChannelId(ctx));
		url.append("&template_version=").append(
				CommonUtil.getTemplateVersion(ctx));
		url.append("&build=").append(ctx.getString(R.string.build));
		url.append("&app_name=").append("jy_gamemanager_hd");
		url.append("&app_flag=" + ctx.getResources().getString(R.string.preloaded_flag));
		return url;
	}

	/**
	 * The first successful build for each caller kind is cached and returned on every later call;
	 * if any put or helper throws, null is returned and nothing is cached, so the next call tries
	 * again.
	 */
	public static JSONObject getCommonParams(Context ctx, boolean isNativeCaller) {
		JSONObject result = null;
		if (isNativeCaller && cachedNativeInfo != null) {
			result = cachedNativeInfo;
		} else if (!isNativeCaller && cachedH5Info != null) {
			result = cachedH5Info;
		} else {
			try {
				result = new JSONObject();
				result.put("caller", isNativeCaller ? "native" : "h5");
				result.put("os", "apad");
				result.put("ver", PackageUtil.getVersionName(ctx));
				result.put("uuid", CommonUtil.getUuid(ctx));
				result.put("ch", CommonUtil.getChannelId(ctx));
				result.put("tpl_ver", CommonUtil.getTemplateVersion(ctx));
				JSONObject exObj = new JSONObject();
				String imei = CommonUtil.getImei(ctx);
				// A null IMEI becomes an empty string so the ex object always carries the key.
				if (imei == null) {
					imei = "";
				}
				exObj.put("imei", imei);
				exObj.put("mac", CommonUtil.getMacAddress(ctx));
				exObj.put("model", CommonUtil.urlEncode(android.os.Build.MODEL));
				exObj.put("systemversion", android.os.Build.VERSION.SDK);
				exObj.put("network",BrivoViaClientApplication.getInstance().getNetworkState().getName());
				result.put("ex", exObj);
				if (isNativeCaller) {
					cachedNativeInfo = result;
				} else {
					cachedH5Info = result;
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			}
		}

		return result;
	}

	/**
	 * The four values are joined as a query string, gzipped, Base64-encoded and sent as the single
	 * form field data to /init.html. True only for a 200 status; exceptions are logged and give
	 * false.
	 */
	public static boolean initDevice(Context ctx, String imei, String imsi,
			String model, String mac) {
		boolean result = false;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("imei=").append(imei);
			sb.append("&imsi=").append(imsi);
			sb.append("&model=").append(model);
			sb.append("&mac=").append(mac);
			byte[] compressedData = GzipUtil.gzipCompress(sb.toString());
			String sendData = "data="
					+ new String(Base64.encode(compressedData, Base64.DEFAULT));
			StringEntity postData = new StringEntity(sendData);
			postData.setContentType("application/x-www-form-urlencoded");
			HttpPost post = new HttpPost(URI.create(buildUrl(ctx,
					"/init.html").toString()));
			post.setEntity(postData);

			HttpResponse res = HttpClientHolder.getClient().execute(post);
			if (res.getStatusLine().getStatusCode() == 200) {
				result = true;
			}
			// Only the status matters; the body is drained so the connection is released.
			CommonUtil.consumeQuietly(res.getEntity());
		} catch (Exception e) {
			Log.e("NetService", "", e);
		}
		return result;
	}

	/**
	 * The caller's HttpGet is reused: getTextWith sets its URI, so the caller holds the very
	 * request that runs. Null when the reply is not 200, is empty, does not parse or is {}.
	 */
	public static JSONObject checkUpgrade(Context ctx, String apiVersion,
			int versionCode, HttpGet hg) {
		StringBuilder sb = buildUrl(ctx, "/upgrade.html");
		sb.append("&api_version=").append(apiVersion);
		sb.append("&vc=").append(versionCode);
		return HttpWrapper.getJson(sb.toString(), hg);
	}

	public static JSONObject getGameIdForPkg(Context context, JSONObject data) {
		JSONObject result = null;
		try {
			StringBuilder sb = buildUrl(context, "/tclient/getgameidforpkg.html");
			result = HttpWrapper.postGzipJson(sb.toString(),
					data.toString().getBytes("utf-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * Null when the request fails or the body is empty; a body that is not a JSON array throws
	 * inside the try and also gives null.
	 */
	public static JSONArray autoComplete(Context ctx, String key,
			HttpGet currentGetRequest) {
		JSONArray result = null;
		StringBuilder sb = buildUrl(ctx, "/autocomplete.html");
		sb.append("&kwd=").append(CommonUtil.urlEncode(key));

		try {
			String content = HttpWrapper.getTextWith(sb.toString(),
					currentGetRequest);
			if (content != null) {
				result = new JSONArray(content);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sent as a GET with every field in the query; uid and nickname go out empty. Returns the raw
	 * reply text, or null on failure, non-200 or an empty body.
	 */
	public static String postComment(Context ctx, String gameID, String comment,
			String version) {
		StringBuilder sb = buildUrl(ctx, "/comment.html");
		sb.append("&game_id=").append(gameID);
		sb.append("&comment=").append(CommonUtil.urlEncode(comment));
		sb.append("&game_version=").append(CommonUtil.urlEncode(version));
		sb.append("&model=").append(CommonUtil.urlEncode(Build.MODEL));
		sb.append("&platform_id=").append(2);
		sb.append("&uid=").append("");
		sb.append("&nickname=").append("");
		sb.append("&comment_source=").append(1);
		return HttpWrapper.getTextWith(sb.toString(), new HttpGet());
	}

	/**
	 * rating uses float's string form, so 4.5f gives score=4.5 and 4f gives score=4.0.
	 */
	public static String postScore(Context ctx, String gameId, float rating) {
		StringBuilder sb = buildUrl(ctx, "/score.html");
		sb.append("&game_id=").append(gameId);
		sb.append("&platform_id=").append(2);
		sb.append("&score=").append(rating);
		sb.append("&model=").append(CommonUtil.urlEncode(Build.MODEL));
		sb.append("&uid=").append("");
		sb.append("&nickname=").append("");
		return HttpWrapper.getTextWith(sb.toString(), new HttpGet());
	}

	/**
	 * The resource URL must already hold a query string, since every parameter is joined with &.
	 * Null only when context is null.
	 */
	public static String getFeedbackUrl(Context context) {
		String url = null;
		if (context != null) {
			String json = context.getString(R.string.feedback_web_url);
			StringBuilder sb = new StringBuilder(json);
			sb.append("&build=").append(CommonUtil.encodeUrlSafe(context.getString(R.string.build)));
			sb.append("&ch=").append(CommonUtil.encodeUrlSafe(CommonUtil.getChannelId(context)));
			sb.append("&model=").append(CommonUtil.encodeUrlSafe(android.os.Build.MODEL));
			sb.append("&uuid=").append(CommonUtil.encodeUrlSafe(CommonUtil.getUuid(context)));
			sb.append("&version=").append(CommonUtil.encodeUrlSafe(PackageUtil.getVersionName(context)));
			sb.append("&platform=").append(CommonUtil.encodeUrlSafe("apad"));
			url = sb.toString();
		}
		return url;
	}

	public static JSONObject reportGame(Context context, String gameId,
			String title, String gameVersionName, String description) {
		StringBuilder sb = buildUrl(context, "/tpl/android/tclient/evolution/other/report.html");
		sb.append("&gameid=").append(CommonUtil.urlEncode(gameId));
		sb.append("&gamename=").append(CommonUtil.urlEncode(title));
		sb.append("&gameversion=").append(CommonUtil.urlEncode(gameVersionName));
		sb.append("&content=").append(CommonUtil.urlEncode(description));
		sb.append("&model=").append(CommonUtil.urlEncode(Build.MODEL));
		sb.append("&reporttype=").append(1);
		sb.append("&uid=").append("");
		sb.append("&tel=").append("");
		sb.append("&email=").append("");
		return HttpWrapper.getJson(sb.toString(), new HttpGet());
	}

	/**
	 * Opening the stream creates or truncates the file before any byte arrives; a single attempt
	 * is made. An exception while opening gives false without calling the listener.
	 */
	public static boolean downloadToFile(String url, File file,
			HttpDownloader.DownloadListener2 listener) {
		boolean success = false;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			success = HttpDownloader.download(url, fos, 1, listener);
		} catch (Exception e) {
		}
		return success;
	}

	/**
	 * Returns the raw response, or null when all three M9Encode attempts throw; the caller must
	 * read and release its entity.
	 */
	public static HttpResponse getNoticeList(Context context, String postBody)
			throws UnsupportedEncodingException {
		StringBuilder url = buildUrl(context, "/tclient/getnoticelist.html");
		url.append("&version_code=").append(
				PackageUtil.getVersionCode(context));
		return HttpWrapper.postM9Encoded(url.toString(), postBody.getBytes("utf-8"), 3);
	}
}
