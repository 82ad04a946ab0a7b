/*
 * Plain data holder with one public string field, list, and no behavior.
 */
package cn.brivovia.gamemanagerhd.business.json.newApi.beans;

public class DataListNode {
	public String list;
}
