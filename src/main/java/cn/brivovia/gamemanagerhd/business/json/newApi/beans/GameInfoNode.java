/*
 * Serializable set of public fields describing one game, the type held by GameItemNode.game. It
 * has no logic. Some values that look numeric, such as avrgScore and hotValue, are kept as
 * strings, while ids, counts and downtype are ints and issimple and hasSvr are booleans.
 */
package cn.brivovia.gamemanagerhd.business.json.newApi.beans;

import java.io.Serializable;

public class GameInfoNode implements Serializable {
    
    /** 游戏id */
    public int id;
    
    /** 游戏名称 */
    public String name;
    
    /** 游戏简称 */
    public String shortName;
    
    public String logourl;

    /*** 上线时间*/
    public String uploadTime;

    /*** 游戏修改时间*/
    public String modifyTime;

    public String category;

    public String operationStatus;

    public String operationType;

    /**游戏版本号*/
    public String version;

    public String svrUrl;

    /***游戏下载类型 */
    public int downtype;

    public String avrgScore;

    public int nameLen;

    public int commentTotal;
    /***游戏总下载量*/
    public int downstatTotal;
    /***游戏月下载量*/
    public int downstatMonth;

    public int downstatWeek;

    public boolean issimple;

    public String hotValue;

    public boolean hasSvr;

    public int gifting;
}
