package cn.brivovia.gamemanagerhd.business.json.beans;

import java.io.Serializable;

/**
 * Serializable bean filled from JSON by field name.
 */
public class SubjectInfo implements Serializable{
	public String navLogo;
	public String title;
	public String alink;
	public String orderId;
}
