/*
 * Serializable status pair of an int code and a msg string.
 */
package cn.brivovia.gamemanagerhd.business.json.newApi.beans;

import java.io.Serializable;

public class RespState implements Serializable {
	
	public int code;
	public String msg;
	
}
