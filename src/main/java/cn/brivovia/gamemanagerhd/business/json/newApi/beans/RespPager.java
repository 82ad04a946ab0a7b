/*
 * Serializable paging block made only of int fields; any field left unset stays 0.
 */
package cn.brivovia.gamemanagerhd.business.json.newApi.beans;

import java.io.Serializable;

public class RespPager implements Serializable{

	public int start;
	public int size;
	public int currPage;
	public int lastPage;
	public int nextPage;
	public int pageCount;		
	public int total;
	public int totalPage;
	
}
