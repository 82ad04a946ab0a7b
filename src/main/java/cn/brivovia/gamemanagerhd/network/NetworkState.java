package cn.brivovia.gamemanagerhd.network;

/**
 * The kind of network the device is on, as NetworkStateDetector classifies it. getName() is the
 * short label sent to the server and statistics; extra (APN or "wifi") and operator are set on the
 * shared constant by the detector on every check.
 */
public enum NetworkState {
	UNAVAILABLE("unavailable"),
	WIFI("wifi"),
	NET_2G_WAP("2g_wap"),
	NET_2G("2g"),
	NET_3G("3g");

	private final String name;
	/**
	 * extra and operator live on the single enum constant. Each check overwrites what an earlier
	 * one set, for every holder of that state.
	 */
	private String extra;
	private String operator;

	private NetworkState(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}
}
