package cn.brivovia.gamemanagerhd.business.json.beans;

import java.io.Serializable;

/**
 * 游戏信息
 *
 */
public class GameInfo implements Serializable {

    // 游戏ID
    public int id;

    // 名称
    public String name;

    // 简称
    public String shortName;

    /**
     * Field names match JSON keys, so renaming one stops it from being filled.
     */
    public int gifting;

    // 语言描述
    public String langDesc;

    // 平均分数
    public String avrgScore;

    // 服务器地址
    public String svrUrl;

    // 服务器状态
    public String operationStatus;

    public String operationType;

    // 游戏类别
    public String category;

    // 当前版本
    public String version;

    // 是否是单机
    public boolean issimple;

    // 是否有区服
    public boolean hasSvr;

    // 累计下载
    public int downstatTotal;

    // 本月下载量
    public int downstatMonth;

    // 本周下载量
    public int downstatWeek;

    // 是否有中文
    public int downtype;

    // 数据修改时间
    public String modifyTime;

    public int nameLen;

    // logo地址
    public String logourl;

    public int commentTotal;

    public String uploadTime;
}
