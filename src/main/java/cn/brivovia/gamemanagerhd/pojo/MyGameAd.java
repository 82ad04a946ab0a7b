/*
 * Describes one promoted game entry with display texts, links, flags and an expiry, and orders
 * entries by their position tag for display.
 */
package cn.brivovia.gamemanagerhd.pojo;

/**
 * 我的游戏广告
 */
public class MyGameAd implements Comparable {
	public String name; //标题
	public String slogan;//副标题
	public String iconUrl;//图标路径
	public String url;//跳转到具体游戏页面的url
	
	/**
	 * The constructor does not set it, so it stays 0 unless assigned directly.
	 */
	public int id;
	public int privilege;
	public double grade;
	public int gameId;//游戏对应Id
	public int showState;
	public long expirationDate;//有效期
	
	/**
	 * Sort key for compareTo. The constructor leaves it at 0, so it must be assigned before
	 * sorting to give any real order.
	 */
	public int posTag;

	public MyGameAd(String name, String slogan, String iconUrl, String url,
			int privilege, double grade, int gameId, int showState,
			long expirationDate) {
		super();
		this.name = name;
		this.slogan = slogan;
		this.iconUrl = iconUrl;
		this.url = url;
		this.privilege = privilege;
		this.grade = grade;
		this.gameId = gameId;
		this.showState = showState;
		this.expirationDate = expirationDate;
	}

	public boolean isPrivileged() {
		// Only the value 1 counts as privileged; any other value, including 0, gives false.
		return this.privilege == 1;
	}
	
	public boolean isShown() {
		return this.showState == 1;
	}

	@Override
	public int compareTo(Object obj) {
		MyGameAd other = (MyGameAd) obj;
		return this.comparePosTag(other);
	}
	
	public int comparePosTag(MyGameAd other)
	{
	    // Compares the tags instead of subtracting them, so extreme values cannot overflow and
	    // flip the sign. For example, tags 2 and 5 give -1, which places this entry first in
	    // ascending order.
	    return this.posTag < other.posTag ? -1 :
	        this.posTag > other.posTag ? 1 : 0;
	}

	@Override
	public String toString() {
		return "MyGameAd{" +
				"name='" + name + '\'' +
				", slogan='" + slogan + '\'' +
				", iconUrl='" + iconUrl + '\'' +
				", url='" + url + '\'' +
				", _id=" + id +
				", privilege=" + privilege +
				", grade=" + grade +
				", gameId=" + gameId +
				", showState=" + showState +
				", expirationDate=" + expirationDate +
				", posTag=" + posTag +
				'}';
	}
}
