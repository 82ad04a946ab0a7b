/*
 * Serializable holder of a game's id, name and icon string, plus two int counts, count and
 * incrCount.
 */
package cn.brivovia.gamemanagerhd.business.json.newApi.beans;

import java.io.Serializable;

public class InstalledGameGift implements Serializable {

    public long gameId;

    public int count;

    public String gameName;

    public String icon;

    public int incrCount;
    
}
