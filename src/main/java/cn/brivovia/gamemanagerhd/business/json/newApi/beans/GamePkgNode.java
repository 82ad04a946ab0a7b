/*
 * Serializable record of a package tied to a gameId, with public fields such as downUrl, fileSize,
 * packageName and signMD5. chId alone is private and has no accessor in this class.
 */
package cn.brivovia.gamemanagerhd.business.json.newApi.beans;

import java.io.Serializable;

public class GamePkgNode implements Serializable{

	private int chId;
	public int id;
	public int gameId;

	public String versionCode;
	public String versionName;
	public String orgVersionCode;
	public String downUrl;
	public long fileSize;
	public int type;
	public String packageName;
	public String signMD5;
	public String datapkgRootEntries;
	public String datapkgInstallPath ;
	public String hasDataPkgs;
	public String name;
	
}
