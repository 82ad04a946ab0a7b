/*
 * Turns a page-load start time into a statistics "loadingtime" event. args[0] holds the start in
 * milliseconds, and the elapsed time becomes seconds rounded half-even to two places, e.g. 1234 ms
 * gives 1.234, then 1.23. The data key picks a short page code, or an empty one for keys not
 * listed. An optional extra value comes from args[1], or, for the rank page, from the key's own
 * first parameter.
 */
package cn.brivovia.gamemanagerhd.fragment;

import cn.brivovia.gamemanagerhd.business.BusinessConst;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.DataKeyWithParams;
import cn.brivovia.gamemanagerhd.statistics.Statistics;

import java.math.BigDecimal;

public class LoadingTimeReporter {


	public static void reportLoading(DataKey dataKey, Object... args) {
		// With no start time, nothing is recorded.
		if( args == null || args.length == 0) return;
		// Parsing the string form accepts a Long or a numeric string alike; anything else throws
		// NumberFormatException.
		long start = Long.parseLong(String.valueOf(args[0]));
		double time = (System.currentTimeMillis() - start)/1000.0;
		time = roundValue(time, 2, BigDecimal.ROUND_HALF_EVEN);
		String pageCode;
		Object param = null;
		if( args.length > 1 ) {
			param = args[1];
		}
		if (BusinessConst.DataStoreKeys.MAIN_PAGE.equals(dataKey)) {
			pageCode = "sy";
		} else if (BusinessConst.DataStoreKeys.CATALOG_PAGE.equals(dataKey)) {
			pageCode = "fl";
		} else if (BusinessConst.DataStoreKeys.RANK_PAGE.equals(dataKey)) {
			// Replaces any caller-supplied args[1], even with null.
			param = getPageParam(dataKey);
			pageCode = "ph";
		} else if (BusinessConst.DataStoreKeys.GAME_SEARCH_RESULT.equals(dataKey)) {
			pageCode = "ss";
		} else if (BusinessConst.DataStoreKeys.CATALOG_DETAIL.equals(dataKey)) {
			pageCode = "xqy";
		} else {
			pageCode = "";
		}
		if( param != null) {
			Statistics.recordWithArgs("loadingtime", pageCode, time, param);
		} else {
			Statistics.recordWithArgs("loadingtime", pageCode, time);
		}
	}



	private static Object getPageParam(DataKey dataKey) {
		Object param = null;
		if( dataKey instanceof DataKeyWithParams ) {
			DataKeyWithParams dp = (DataKeyWithParams)dataKey;
			Object[] params = dp.getParams();
			if( params != null && params.length > 0 ) {
				param = params[0];
			}
		}
		return param;
	}

	/**
	 * 将浮点数形式表示的值舍入到指定的小数位数
	 * 
	 * @param value 需要被舍入的值
	 * @param scale 舍入后保留的小数位数
	 * @param roundingMode 舍入模式,如:ROUND_DOWN(无条件地丢弃),ROUND_HALF_UP(四舍五入),ROUND_UP(无条件入位)
	 * @return 被舍入后的值
	 * @throws IllegalArgumentException 保留位数为负数或舍入模式无效
	 */
	public static double roundValue(double value, int scale, int roundingMode){
		if (scale < 0) {
			throw new IllegalArgumentException(
					"The scale must be a positive integer or zero");
		} 
		// Going through Double.toString keeps the short decimal form. So 2.675 rounds half-even to
		// 2.68, where the exact binary value would give 2.67.
		BigDecimal bigDecimal = new BigDecimal(Double.toString(value));
		return bigDecimal.setScale(scale, roundingMode).doubleValue();       
	}
	
}
