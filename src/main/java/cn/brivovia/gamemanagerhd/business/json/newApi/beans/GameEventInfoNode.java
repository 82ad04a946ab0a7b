/*
 * Serializable holder of three strings: title, beginTime and dimBeginTime.
 */
package cn.brivovia.gamemanagerhd.business.json.newApi.beans;

import java.io.Serializable;

public class GameEventInfoNode implements Serializable{

	public String title;
	public String beginTime;
	public String dimBeginTime;
	
}
