/*
 * Status codes and messages for responses: one success code and several client-side error codes.
 * Each error code is paired with a message constant of the same numeric suffix.
 */
package cn.brivovia.gamemanagerhd.business.json.newApi;

public class ResponseStatus{

	/**
	 * 系统默认业务响应成功
	 */
	public static final int CLIENT_REQUEST_OK_CODE = 2000000;
	
	/**
	 * 客户端默认网络状态不可用异常
	 */
	public static final int CLIENT_ERROR_CODE_4000000 = 4000000;
	/**
	 * Each message constant pairs with the code declared just above it.
	 */
	public static final String ERROR_MSG_4000000 = "NetworkState UNAVAILABLE";
	
	/**
	 * 客户端解析缓存Json格式错误
	 */
	public static final int CLIENT_ERROR_CODE_4000001 = 4000001;
	public static final String ERROR_MSG_4000001 = "parse json from cache error";
	
	/**
	 * 客户端默认请求成功，但是解析json格式错误
	 */
	public static final int CLIENT_ERROR_CODE_4000002 = 4000002;
	public static final String ERROR_MSG_4000002 = "parse json from server error";
	
	/**
	 * 客户端构建http请求时，参数错误
	 */
	public static final int CLIENT_ERROR_CODE_4000003 = 4000003;
	public static final String ERROR_MSG_4000003 = "build request error";
	
	/**
	 * 客户端捕获UnCaugtException异常
	 */
	public static final int CLIENT_ERROR_CODE_4000004 = 4000004;
	public static final String ERROR_MSG_4000004 = "unknown error";
	
	/**
	 * 客户端构建http请求时，参数错误
	 */
	public static final int CLIENT_ERROR_CODE_4000005 = 4000005;
	/**
	 * Shares the description of 4000003 above, but this message narrows the case to a null request
	 * URL.
	 */
	public static final String ERROR_MSG_4000005 = "request url should not be null";

}
