/*
 * Holds one app download's identity, URLs and local paths, byte progress, state code and install
 * status, and carries it between Android components as a Parcelable or through Java serialization.
 * The Parcel constructor reads fields in exactly the order writeToParcel writes them, and CREATOR
 * builds every unparceled instance through that constructor. Each constructor fills a different
 * subset of fields and leaves the rest at Java defaults. clone copies every field through the full
 * constructor.
 */
package cn.brivovia.gamemanagerhd.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class DownloadRecord implements Parcelable, Serializable {

	/**
	 * Fixed so that serialized records stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 5900391614945251330L;

	public int gameId;
	public int id;
	public String pkgName;
	public String appName;
	public String versionName;
	public int versionCode;
	public String appUrl;
	public String appDestPath;
	public String appIconUrl;
	public String appIconDestPath;
	public String signature;
	public int gameType;
	public String category;
	public long downloadedBytes; // 已经下载完成的字节数
	public long fileLength; //文件的总大小(bytes)
	public int state; // 下载状态: 0、未下载 1、下载中 2、暂停 3、完成 4、错误 5、安装中 6、解压中
	public long timestamp; // 更新时间(ms)
	public String versionUpdateDesc;
	public boolean isInstalled;
	public String isInstalledDesc;
	public int type;

	public static final int PACKET_TYPE = 1;
	public static final int APP_TYPE = 0;
	/**
	 * Its text is the same as the name of the state field.
	 */
	public static final String DOWNLOAD_STATE = "state";

	public static final int STATE_INIT = 0;
	public static final int STATE_DOWNLOADING = 1;
	public static final int STATE_STOP = 2;
	public static final int STATE_COMPLETE = 3;
	public static final int STATE_ERROR = 4;
	public static final int STATE_INSTALLING = 5;
	public static final int STATE_EXTRACTING = 6;

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order is the parcel layout. The Parcel constructor must read the same types
		// in the same order, so adding, removing or reordering a field means changing both places
		// together.
		dest.writeInt(gameId);
		dest.writeInt(id);
		dest.writeString(pkgName);
		dest.writeString(appName);
		dest.writeString(versionName);
		dest.writeInt(versionCode);
		dest.writeString(appUrl);
		dest.writeString(appDestPath);
		dest.writeString(appIconUrl);
		dest.writeString(appIconDestPath);
		dest.writeString(signature);
		dest.writeInt(gameType);
		dest.writeString(category);
		dest.writeLong(downloadedBytes);
		dest.writeLong(fileLength);
		dest.writeInt(state);
		dest.writeLong(timestamp);
		dest.writeString(versionUpdateDesc);
		// The flag is sent as an int: 1 for true and 0 for false.
		dest.writeInt(isInstalled ? 1 : 0);
		dest.writeString(isInstalledDesc);
		dest.writeInt(type);
	}

	/**
	 * Required by the Parcelable contract. Android reads this public static field to rebuild
	 * single records and arrays of them.
	 */
	public static final Parcelable.Creator<DownloadRecord> CREATOR = new Creator<DownloadRecord>() {
		@Override
		public DownloadRecord[] newArray(int size) {
			return new DownloadRecord[size];
		}

		@Override
		public DownloadRecord createFromParcel(Parcel source) {
			// Delegates to the Parcel constructor, which consumes the fields in write order.
			return new DownloadRecord(source);
		}
	};

	public DownloadRecord(Parcel source) {
		gameId = source.readInt();
		id = source.readInt();
		pkgName = source.readString();
		appName = source.readString();
		versionName = source.readString();
		versionCode = source.readInt();
		appUrl = source.readString();
		appDestPath = source.readString();
		appIconUrl = source.readString();
		appIconDestPath = source.readString();
		signature = source.readString();
		gameType = source.readInt();
		category = source.readString();
		downloadedBytes = source.readLong();
		fileLength = source.readLong();
		state = source.readInt();
		timestamp = source.readLong();
		versionUpdateDesc = source.readString();
		// Any non-zero int reads back as true, so the 1 written by writeToParcel becomes true
		// again.
		isInstalled = source.readInt() == 0 ? false : true;
		isInstalledDesc = source.readString();
		type = source.readInt();
	}

	@Override
	public DownloadRecord clone() {
		// Copies every field, including state and progress, through the 21-argument constructor.
		// String fields point to the same immutable objects as the source.
		DownloadRecord downloadApp = new DownloadRecord(this.gameId, this.id,
				this.pkgName, this.appName, this.versionName, this.versionCode,
				this.appUrl, this.appDestPath, this.appIconUrl,
				this.appIconDestPath, this.signature, this.gameType,
				this.category, this.downloadedBytes, this.fileLength,
				this.state, this.timestamp, this.versionUpdateDesc,
				this.isInstalled, this.isInstalledDesc, this.type);
		return downloadApp;
	}

	/**
	 * Sets every field. Its parameter order follows the field declaration order, which is also the
	 * parcel layout.
	 */
	public DownloadRecord(int gameId, int id, String pkgName, String appName,
			String versionName, int versionCode, String appUrl,
			String appDestPath, String appIconUrl, String appIconDestPath,
			String signature, int gameType, String category,
			long downloadedBytes, long fileLength, int state, long timestamp,
			String versionUpdateDesc, boolean isInstalled,
			String isInstalledDesc, int type) {
		super();
		this.gameId = gameId;
		this.id = id;
		this.pkgName = pkgName;
		this.appName = appName;
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.appUrl = appUrl;
		this.appDestPath = appDestPath;
		this.appIconUrl = appIconUrl;
		this.appIconDestPath = appIconDestPath;
		this.signature = signature;
		this.gameType = gameType;
		this.category = category;
		this.downloadedBytes = downloadedBytes;
		this.fileLength = fileLength;
		this.state = state;
		this.timestamp = timestamp;
		this.versionUpdateDesc = versionUpdateDesc;
		this.isInstalled = isInstalled;
		this.isInstalledDesc = isInstalledDesc;
		this.type = type;
	}

	/**
	 * Sets all fields except isInstalled and isInstalledDesc, which stay false and null. Its
	 * parameter order differs from the field order: timestamp comes before gameType and id comes
	 * last, so arguments must be matched by position with care.
	 */
	public DownloadRecord(int gameId, String pkgName, String appName, String versionName, int versionCode,
						  String appUrl, String appDestPath, String appIconUrl, String appIconDestPath,
						  String signature, long downloadedBytes, long fileLength, int state, long timestamp,
						  int gameType, String category, int type, String updateDesc, int id) {
		super();
		this.gameId = gameId;
		this.pkgName = pkgName;
		this.appName = appName;
		this.appUrl = appUrl;
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.appDestPath = appDestPath;
		this.appIconUrl = appIconUrl;
		this.appIconDestPath = appIconDestPath;
		this.signature = signature;
		this.downloadedBytes = downloadedBytes;
		this.fileLength = fileLength;
		this.state = state;
		this.timestamp = timestamp;
		this.gameType = gameType;
		this.category = category;
		this.type = type;
		this.versionUpdateDesc = updateDesc;
		this.id = id;
	}

	/**
	 * Works like the previous constructor without timestamp, which stays 0.
	 */
	public DownloadRecord(int gameId, String pkgName, String appName, String versionName, int versionCode,
						  String appUrl, String appDestPath, String appIconUrl, String appIconDestPath,
						  String signature, long downloadedBytes, long fileLength, int state,
						  int gameType, String category, int type, String updateDesc, int id) {
		super();
		this.gameId = gameId;
		this.pkgName = pkgName;
		this.appName = appName;
		this.appUrl = appUrl;
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.appDestPath = appDestPath;
		this.appIconUrl = appIconUrl;
		this.appIconDestPath = appIconDestPath;
		this.signature = signature;
		this.downloadedBytes = downloadedBytes;
		this.fileLength = fileLength;
		this.state = state;
		this.gameType = gameType;
		this.category = category;
		this.type = type;
		this.versionUpdateDesc = updateDesc;
		this.id = id;
	}

	/**
	 * Fills only a subset of fields. appUrl, appIconUrl, signature and versionUpdateDesc remain
	 * null, and downloadedBytes, timestamp and type remain 0.
	 */
	public DownloadRecord(int gameId, String pkgName, String appName, String versionName,
						  int versionCode, String appDestPath, String appIconDestPath,
						  long fileLength, int state,  int gameType,
						  String category, int id, boolean isInstalled, String isInstalledDesc) {
		super();
		this.gameId = gameId;
		this.pkgName = pkgName;
		this.appName = appName;
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.appDestPath = appDestPath;
		this.appIconDestPath = appIconDestPath;
		this.fileLength = fileLength;
		this.state = state;
		this.gameType = gameType;
		this.category = category;
		this.id = id;
		this.isInstalled = isInstalled;
		this.isInstalledDesc = isInstalledDesc;
	}

	public DownloadRecord(int gameId, String pkgName, String appName, String versionName,
			int versionCode, String appUrl, String appDestPath,
			String appIconUrl, String appIconDestPath, String signature,
			int gameType, String category, int type, String versionUpdateDesc,
			int id) {
		// Starts a fresh record with 0 downloaded bytes, 0 total length and STATE_INIT. The
		// delegated constructor leaves timestamp at 0.
		this(gameId, pkgName, appName, versionName, versionCode, appUrl,
				appDestPath, appIconUrl, appIconDestPath, signature, 0, 0,
				STATE_INIT, gameType, category, type, versionUpdateDesc, id);
	}

	@Override
	public String toString() {
		// Lists every field for logging.
		return "DownloadRecord [gameId=" + gameId + ", id=" + id + ", pkgName="
				+ pkgName + ", appName=" + appName + ", versionName="
				+ versionName + ", versionCode=" + versionCode + ", appUrl="
				+ appUrl + ", appDestPath=" + appDestPath + ", appIconUrl="
				+ appIconUrl + ", appIconDestPath=" + appIconDestPath
				+ ", signature=" + signature + ", gameType=" + gameType
				+ ", category=" + category + ", downloadedBytes="
				+ downloadedBytes + ", fileLength=" + fileLength + ", state="
				+ state + ", timestamp=" + timestamp + ", versionUpdateDesc="
				+ versionUpdateDesc + ", isInstalled=" + isInstalled
				+ ", isInstalledDesc=" + isInstalledDesc + ", type=" + type
				+ "]";
	}
}
