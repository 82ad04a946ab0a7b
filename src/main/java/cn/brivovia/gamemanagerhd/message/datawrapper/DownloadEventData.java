/*
 * Holds one download's progress snapshot (record, bytes received, total length, speed) and can be
 * passed either as an Android Parcel or through Java serialization.
 */
package cn.brivovia.gamemanagerhd.message.datawrapper;

import android.os.Parcel;
import android.os.Parcelable;

import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;

import java.io.Serializable;

public class DownloadEventData implements Parcelable, Serializable  {
	
	private static final long serialVersionUID = -1238253676084119355L;
	
	public DownloadRecord downloadRecord; // 下载记录
    public long downloadedBytes; // 下载回来的字节数量
    public long fileLength; // 文件总长度
    public int speed; // 下载速度
    
	public DownloadEventData(DownloadRecord downloadRecord, long downloadedBytes, long fileLength, int speed) {
		super();
		this.downloadRecord = downloadRecord;
		this.downloadedBytes = downloadedBytes;
		this.fileLength = fileLength;
		this.speed = speed;
	}

	@Override
	public String toString() {
		return "DownloadEventData [downloadRecord=" + downloadRecord
				+ ", downloadedBytes=" + downloadedBytes + ", fileLength="
				+ fileLength + ", speed=" + speed + "]";
	}

	
	@Override
	public int describeContents() {
		// Zero means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the Parcel constructor: record, downloaded
		// bytes, file length, speed. Swapping the two longs would silently exchange their values.
		dest.writeParcelable(downloadRecord, flags);
		dest.writeLong(downloadedBytes);
		dest.writeLong(fileLength);
		dest.writeInt(speed);
		
	}
	
	/**
	 * Android finds this static CREATOR by name to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<DownloadEventData> CREATOR
	// Parcelable要求的CREATOR字段
		= new Parcelable.Creator<DownloadEventData>() {
			public DownloadEventData createFromParcel(Parcel in) {
				return new DownloadEventData(in);
			}

			public DownloadEventData[] newArray(int size) {
				return new DownloadEventData[size];
			}
	};

	public DownloadEventData(Parcel in) { //读出数据
		// DownloadRecord's class loader is passed so the nested Parcelable can be resolved when it
		// is read back.
		downloadRecord = in.readParcelable(DownloadRecord.class.getClassLoader());
		downloadedBytes = in.readLong();
		fileLength = in.readLong();
		speed = in.readInt();
	}
}
