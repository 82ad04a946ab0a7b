package cn.brivovia.gamemanagerhd.pojo;

import java.io.File;

/**
 * A data package installed with a game (a row of packets, kept by PacketDao): the package's
 * download id, its game, the checksum (packetName) and extraction folder (packetPath) of the data,
 * and its size. saveDir + fileName and fileSize give the same folder and size for deleting it when
 * the game is removed.
 */
public class InstalledGameRecord {

	public int installedGameId;
	public int gameId;
	public String pkgName;
	public String appName;
	public String packetName;
	public String packetPath;
	public String appIconUrl;
	public long packetBytes;

	public String saveDir;
	public String fileName;
	public long fileSize;

	public InstalledGameRecord(int installedGameId, int gameId, String pkgName, String appName,
			String packetName, String packetPath, String appIconUrl, long packetBytes) {
		this.installedGameId = installedGameId;
		this.gameId = gameId;
		this.pkgName = pkgName;
		this.appName = appName;
		this.packetName = packetName;
		this.packetPath = packetPath;
		this.appIconUrl = appIconUrl;
		this.packetBytes = packetBytes;

		// A null packetPath becomes an empty path, giving saveDir "" and fileName "".
		File packet = new File(packetPath == null ? "" : packetPath);
		String parent = packet.getParent();
		// The separator is added so that saveDir + fileName rebuilds the path: "/a/b/c" gives
		// "/a/b/" and "c".
		this.saveDir = parent == null ? "" : parent + File.separator;
		this.fileName = packet.getName();
		this.fileSize = packetBytes;
	}
}
