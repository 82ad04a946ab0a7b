/*
 * Plain serializable ad record: id, logo, title and link.
 */
package cn.brivovia.gamemanagerhd.business.json.beans;

import java.io.Serializable;

public class AdInfo implements Serializable{
    public int id;
    public String logo;
    public String title;
    public String alink;
}
