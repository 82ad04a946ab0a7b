package cn.brivovia.gamemanagerhd.business.json.beans;

import java.io.Serializable;

/**
 * 数据包信息
 */
public class GameDataPkgsField implements Serializable{

    /**
     * Field names match the JSON keys they are filled from, so renaming a field breaks parsing.
     */
    public int id;

    // 所属游戏ID
    public int gameId;

    // 数据包名字
    public String name;

    // 数据包类型, 1: 解压后直接放在Android/data下面, 2: 解压后放到Android/data下的一个子目录下面
    public int type;

    public String downUrl;// 版本包下载URL

    public long fileSize;// 大小

    /**
     * 解压后文件数组格式(json)：
     * Android/data/com.googleplay.gamecenter/Hero.ipa; Android/data/com.googleplay.gamecenter/Unity3D.ipa;
     * Android/data/com.googleplay.gamecenter/assets
     */
    public String datapkgRootEntries;

    // 数据包的安装路径（android Android/data/packageName;ios Library/Caches/）
    public String datapkgInstallPath;
}
