/*
 * Holds one online-game notification: ids, an alarm type, text, display and validity times, a gift
 * claim time, a link and a status. It has only a no-argument constructor, so callers fill the
 * public fields directly.
 */
package cn.brivovia.gamemanagerhd.pojo;

/**
 * 网游通知
 */
public class NetGameNotificationInfo {
	public int recordId;
	public int gameId; //游戏ID
	public long targetId; //目标ID
	public int alarmType; //条目类型
	public String title;
	public String content;
	public String showStart;
	public String showEnd;
	public long getGiftTime; // 礼包可领取的时间
	public String url;
	public int status; // 状态
	public long validStart; //有效时间起始时间
	public long validEnd; //有效时间截止时间
	public NetGameNotificationInfo() {
	}
	@Override
	public String toString() {
		// Prints recordId under the label _id.
		return "NetGameNotificationInfo [_id=" + recordId + ", gameId=" + gameId
				+ ", targetId=" + targetId + ", alarmType=" + alarmType
				+ ", title=" + title + ", content=" + content
				+ ", getGiftTime=" + getGiftTime + ", url=" + url + ", status=" + status 
				+ ", validStart=" + validStart + ", validEnd=" + validEnd 
				+ ", showStart=" + showStart + ", showEnd=" + showEnd + "]";
	}
	
}
