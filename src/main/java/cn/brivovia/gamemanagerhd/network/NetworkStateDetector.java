/*
 * Maps the active connection to a NetworkState: connected or roaming Wi-Fi, mobile split by
 * subtype into 2G, 2G over a WAP APN or 3G, and UNAVAILABLE otherwise. It then sets an extra label
 * and the operator name on the chosen object before returning it.
 */
package cn.brivovia.gamemanagerhd.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkStateDetector {

	public static NetworkState getNetworkState(final Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		NetworkState result = null;
		if (networkInfo != null) {
			if (networkInfo.isConnected() || networkInfo.isRoaming()) {
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					result = NetworkState.WIFI;
				}
				if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					// Subtypes numbered at or below NETWORK_TYPE_CDMA count as 2G; any higher
					// subtype counts as 3G.
					if (networkInfo.getSubtype() <= TelephonyManager.NETWORK_TYPE_CDMA) {
						if (isWapProxy(networkInfo.getExtraInfo())) {
							result = NetworkState.NET_2G_WAP;
						} else {
							result = NetworkState.NET_2G;
						}
					} else {
						result = NetworkState.NET_3G;
					}
				}
			}
		}
		if (result == null) {
			result = NetworkState.UNAVAILABLE;
		}
		// These setters act on the same NetworkState object that every caller gets back, so each
		// call overwrites what an earlier call stored. A connected network of another type ends up
		// UNAVAILABLE yet still gets its extra label.
		if (result == NetworkState.WIFI) {
			result.setExtra("wifi");
		} else if(networkInfo!=null){
			result.setExtra(getNetworkExtra(networkInfo));
		}
		
		String name = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
		if (name != null && name.length() != 0) 
			result.setOperator(name);
		else 
			result.setOperator("unknown");
		return result;
	}

	private static String getNetworkExtra(NetworkInfo networkInfo) {
		String extra = networkInfo.getExtraInfo();
		if(extra==null){
			extra = networkInfo.getSubtypeName();
		}
		return extra;
	}
	
	/**
	 * Case-sensitive substring test: an APN such as internet.wap matches, WAP does not, and null
	 * never does.
	 */
	public static boolean isWapProxy(String apn) {
		return apn != null && apn.contains("wap");
	}
}
