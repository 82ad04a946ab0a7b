package cn.brivovia.gamemanagerhd.cache2;

/**
 * The result is untyped; each implementation casts it to what its caller delivers.
 */
public interface ResultCallback {

	/**
	 * 得到结果后
	 * 
	 * @param result 传入目标所需的类型
	 */
	public void onResult(Object result);

}
