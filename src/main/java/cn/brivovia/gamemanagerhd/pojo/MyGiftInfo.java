/*
 * Holds one claimed gift package for a game: its ids, claim mode, validity window, display texts
 * and the codes handed to the user. Codes arrive as a comma-separated property string and a
 * tab-separated code string, which parseGiftCode pairs position by position into codePairs. A
 * record can be built from explicit values, from a GameItem, from a JSON object or from a Parcel.
 * The Parcel path writes strings behind a null flag and rebuilds codePairs on read instead of
 * sending them.
 */
package cn.brivovia.gamemanagerhd.pojo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.brivovia.gamemanagerhd.business.bean.GameItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的礼包信息
 */
public class MyGiftInfo implements Parcelable, Serializable {
	
	public long _id;						//礼包号,相当于Web的序号
	public long giftId;
	
	public int pickupType; 	//领取类型,0,礼包码模式 1,ID模式
	
	public int isTransfer; 					//1代表转发, 0不转发
	public int isMulti; 					//礼包属性 0代表单号礼包,1代表复数礼包
	//下面这两个字段用于生成 codePairs
	public String code; 				//礼包码,复数礼包数据用"\t"分割
	public String property;				//礼包属性,用","分割
	
	public int expired = 1;						//礼包状态(过期：0，未过期：1)
	public String title;                                       //礼包标题
	public String packageName;				//游戏包名
	public String summary;					//礼包描述
	public String iconUrl;					//礼包图标
	
	public long validTimeBegin;				//礼包领取起始时间
	public long validTimeEnd;				//礼包领取截止时间
	public long getGiftTime; // 领取时间
	public int bookType = 0;
	/**
	 * Stays -1 unless loadFromGameItem copies a server status into it.
	 */
	public int status = -1; // 礼包状态
	
	public int gameId;							//游戏ID

	//礼包属性对应礼包码对
	public List<GiftCodePair> codePairs;			

	/**
	 * Used by CREATOR, which then fills the fields through loadFromParcel.
	 */
	public MyGiftInfo() {
	}
	
	/**
	 * 供游戏领取一个礼包的数据结构
	 */
	public MyGiftInfo(int _id, long giftId, int gameId, String packageName,
			String code, String property, int pickupType, int isTransfer,
			int isMulti, String title, String summary, String iconUrl,
			int expired, long validTimeBegin, long validTimeEnd,long getGiftTime,int bookType) {
		super();
		this._id = _id;
		this.giftId = giftId;
		this.gameId = gameId;
		this.packageName = packageName;
		this.code = code;
		this.property = property;
		this.pickupType = pickupType;
		this.isTransfer = isTransfer;
		this.isMulti = isMulti;
		this.title = title;
		this.summary = summary;
		this.iconUrl = iconUrl;
		this.expired = expired;
		this.validTimeBegin = validTimeBegin;
		this.validTimeEnd = validTimeEnd;
		this.getGiftTime = getGiftTime;
		this.bookType = bookType;
		
		// Derives codePairs last, after property and code are assigned. The list is empty when
		// either string is empty or when their piece counts differ.
		codePairs = MyGiftInfo.parseGiftCode(property, code);
	}
	
	/**
	 * 游戏预约后成功后领取到一个礼包的数据结构
	 */
	public MyGiftInfo(GameItem gi){
		// Fields the item does not supply, such as _id, code and property, keep their defaults,
		// and codePairs stays null on this path.
		loadFromGameItem(gi);
	}
	
	@Override
	public String toString() {
		return "MyGiftInfo [_id=" + _id + ", giftId=" + giftId + ", gameId="
				+ gameId + ", packageName=" + packageName + ", code=" + code
				+ ",property=" + property + ", pickupType="
				+ pickupType + ", isTransfer=" + isTransfer + ", isMulti="
				+ isMulti + ", title=" + title + ", summary=" + summary
				+ ", iconUrl=" + iconUrl + ", + expired=" + expired
				+ ", validTimeBegin=" + validTimeBegin + ", validTimeEnd="
				+ validTimeEnd + "]";
	}

	/**
	 * 解析json格式的礼包码数据
	 * @param code JSONObject数据
	 */
	public static List<GiftCodePair>  parseGiftCode(String code){
		List<GiftCodePair> codePairs = new ArrayList<MyGiftInfo.GiftCodePair>();
		if(!TextUtils.isEmpty(code)){
			try {
				// Expects an object with string members "property" and "code". A missing member or
				// malformed text throws; the exception is printed and the returned list stays
				// empty.
				JSONObject jsonGiftCode = new JSONObject(code);
				String headCode = jsonGiftCode.getString("property");
				String giftList = jsonGiftCode.getString("code");
				String[] head = headCode.split(",");
				String[] giftCodes = giftList.split("\t");
				// Pairs are built only when both splits give the same count. For example, property
				// "name,code" with code "A1\tB2" gives (name,A1) and (code,B2), while "name,code"
				// with "A1" gives an empty list. split drops trailing empty pieces, so "a,b,"
				// counts as two headers.
				if (head != null && giftCodes != null && head.length == giftCodes.length) {
					int length = head.length;
					for (int i = 0; i < length; i++) {
						GiftCodePair giftPair = new GiftCodePair(head[i], giftCodes[i]);
						codePairs.add(giftPair);
					}
				}			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return  codePairs;
	}
	
	/**
	 * 解析礼包码
	 * @param property 礼包码属性
	 * @param code 礼包码
	 */
	public static List<GiftCodePair> parseGiftCode(String property, String code) {
		List<GiftCodePair> codePairs = new ArrayList<MyGiftInfo.GiftCodePair>();
		// A null or empty string on either side returns an empty list rather than null, so callers
		// can iterate without a check.
		if (!TextUtils.isEmpty(property) && !TextUtils.isEmpty(code)) {
			try {
				String[] head = property.split(",");
				String[] giftCodes = code.split("\t");
				// The same count rule applies here: a mismatch yields no pairs at all, not a
				// partial list.
				if (head != null && giftCodes != null && head.length == giftCodes.length) {
					int length = head.length;
					for (int i = 0; i < length; i++) {
						GiftCodePair giftPair = new GiftCodePair(head[i], giftCodes[i]);
						codePairs.add(giftPair);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		return codePairs;
	}
	
	
	public void loadFromGameItem(GameItem gi){
		if(gi != null){
			// Maps server keys onto fields: sceneId becomes giftId, issueForm becomes isTransfer,
			// body becomes summary, and the exchange and get start times fill the validity window
			// and the claim time.
			giftId = gi.getLongValue("sceneId");
			gameId = gi.getIntValue("gameId");
			iconUrl = gi.getStringValue("icon");
			isTransfer = gi.getIntValue("issueForm");
			title = gi.getStringValue("name");
			summary = gi.getStringValue("body");
			validTimeBegin = gi.getLongValue("exchangeStarttime");
			validTimeEnd = gi.getLongValue("exchangeEndtime");
			getGiftTime = gi.getLongValue("getStarttime");
			
			int status = gi.getIntValue("status");
			// Tests bookType as it stood before this call; the status check below may set it
			// afterwards.
			if (bookType == 1) {
				this.status = status;
			}
			
			// Status 10 sets bookType to 1, 30 sets pickupType to 0 and 40 sets it to 1. Any other
			// status leaves both unchanged.
			if (status == 10) {
				bookType = 1;
			} else if (status == 30) {
				pickupType = 0;
			} else if (status == 40) {
				pickupType = 1;
			}
		}
	}
	
	public void loadFromJsonObject(JSONObject jsonObject) {
		if (jsonObject != null) {
			try {
				// sceneId is read as a string and then parsed, so a non-numeric value throws
				// NumberFormatException, which is caught below. Fields assigned before the failing
				// key keep their new values, and later ones keep their old values.
				giftId = Long.parseLong(jsonObject.getString("sceneId"));
				gameId = jsonObject.getInt("gameId");
				iconUrl = jsonObject.getString("icon");
				isTransfer = jsonObject.getInt("issueForm");
				title = jsonObject.getString("name");
				summary = jsonObject.getString("body");
				validTimeBegin = jsonObject.getLong("exchangeStarttime");
				validTimeEnd = jsonObject.getLong("exchangeEndtime");
				getGiftTime = jsonObject.getLong("getStarttime");
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// loadFromParcel reads back exactly this order. codePairs is not written, because the
		// reader rebuilds it from property and code.
		dest.writeLong(_id);
		dest.writeLong(giftId);
		dest.writeInt(gameId);
		writeStringWithFlag(dest, packageName);
		writeStringWithFlag(dest, code);
		writeStringWithFlag(dest, property);
		dest.writeInt(pickupType);
		dest.writeInt(isTransfer);
		dest.writeInt(isMulti);
		writeStringWithFlag(dest, title);
		writeStringWithFlag(dest, summary);
		writeStringWithFlag(dest, iconUrl);
		dest.writeInt(expired);
		dest.writeLong(validTimeBegin);
		dest.writeLong(validTimeEnd);
		dest.writeLong(getGiftTime);
		dest.writeInt(bookType);
		dest.writeInt(status);
	}

	public static final Creator<MyGiftInfo> CREATOR = new Creator<MyGiftInfo>() {
		@Override
		public MyGiftInfo[] newArray(int size) {
			return new MyGiftInfo[size];
		}

		@Override
		public MyGiftInfo createFromParcel(Parcel source) {
			MyGiftInfo giftInfo = new MyGiftInfo();
			giftInfo.loadFromParcel(source);
			return giftInfo;
		}
	};
	
	// 写入标记位(1:非空, 0:空)，非空时再写入字符串
	private void writeStringWithFlag(Parcel dest, String str) {
		if (str != null) {
			dest.writeInt(1);
			dest.writeString(str);
		} else {
			dest.writeInt(0);
		}
	}

	private void loadFromParcel(Parcel dest) {
		this._id = dest.readLong();
		this.giftId = dest.readLong();
		this.gameId = dest.readInt();
		// Reads the flag first; a string follows only when the flag is 1, matching
		// writeStringWithFlag.
		packageName = dest.readInt() == 1 ? dest.readString() : null;
		code = dest.readInt() == 1 ? dest.readString() : null;
		property = dest.readInt() == 1 ? dest.readString() : null;
		pickupType = dest.readInt();
		isTransfer = dest.readInt();
		isMulti = dest.readInt();
		title = dest.readInt() == 1 ? dest.readString() : null;
		summary = dest.readInt() == 1 ? dest.readString() : null;
		iconUrl = dest.readInt() == 1 ? dest.readString() : null;
		expired = dest.readInt();
		validTimeBegin = dest.readLong();
		validTimeEnd = dest.readLong();
		getGiftTime = dest.readLong();
		bookType = dest.readInt();
		status = dest.readInt();
		// Rebuilds codePairs from the restored strings, since the pairs were not parceled.
		codePairs = MyGiftInfo.parseGiftCode(property, code);
	}
	
	@Override
	public boolean equals(Object o) {
		// Two records are equal when their _id values match, whatever their other fields hold.
		return o != null && o instanceof MyGiftInfo && ((MyGiftInfo) o)._id == this._id;
	}
	
	@Override
	public int hashCode() {
		// Folds the upper and lower 32 bits of each long. For example, _id 1 and giftId 2 give (1
		// + 31) * 31 + 2 = 994.
		return ((int) (_id ^ (_id >>> 32)) + 31) * 31 + (int) (giftId ^ (giftId >>> 32));
	}

	/**
	 * 对应 礼包码数据结构表头和内容
	 */
	public static class GiftCodePair implements Serializable{
		
		public String property; //礼包码属性
		
		public String code; //礼包码内容
		
		public GiftCodePair(String property, String code) {
			super();
			this.property = property;
			this.code = code;
		}
		
	}
}
