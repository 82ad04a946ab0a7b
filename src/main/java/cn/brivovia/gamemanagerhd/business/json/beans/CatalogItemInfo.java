/*
 * Plain serializable catalog entry: ids, name, total count, order, front icon and category type.
 */
package cn.brivovia.gamemanagerhd.business.json.beans;

import java.io.Serializable;

public class CatalogItemInfo implements Serializable{
    public int insColId;
    public String name;
    public int total;
    public int orderId;
    public String frontIcon;
    public String cateType;
    public int absPosId;
}
