package cn.brivovia.gamemanagerhd.business.json.beans;

/**
 * 专题中游戏的修饰信息
 *
 */
public class SubjectGameInfo {

    /**
     * Bean filled from JSON by field name.
     */
    public String id;
    public String orderId;
    public String qualityName;

}
