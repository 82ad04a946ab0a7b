/*
 * Tracks byte counts and times for a named counter. The constructor zeroes both byte counts and
 * stamps the start and last-update times with the current clock.
 */
package cn.brivovia.gamemanagerhd.pojo;

/**
 * 统计定时器基础计数时间
 */
public class TaskTimer {

	/** 定义名 */
	public String name;
	/** 总字节数 */
	public long totalBytes;
	/** 前一次的字节数 */
	public long lastBytes;
	/** 起始时间 */
	public long startTime;
	/** 最近一次更新时间 */
	public long lastUpdateTime;

	public TaskTimer(String name) {
		this.name = name;
		totalBytes = 0l;
		lastBytes = 0l;
		startTime = System.currentTimeMillis();
		lastUpdateTime = System.currentTimeMillis();

	}
}
