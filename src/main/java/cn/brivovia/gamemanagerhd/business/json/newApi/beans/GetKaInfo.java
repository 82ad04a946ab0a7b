/*
 * Serializable pair of string fields, property and code, with no logic.
 */
package cn.brivovia.gamemanagerhd.business.json.newApi.beans;

import java.io.Serializable;

public class GetKaInfo implements Serializable {

	public String property;
	public String code;

}
