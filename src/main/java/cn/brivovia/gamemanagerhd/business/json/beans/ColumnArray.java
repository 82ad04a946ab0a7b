/*
 * Plain serializable column record: data index, total, column name and data fragment.
 */
package cn.brivovia.gamemanagerhd.business.json.beans;

import java.io.Serializable;

public class ColumnArray implements Serializable{
    public int data_idx;
    public int total;
    public String col_name;
    public String data_frag;
}
