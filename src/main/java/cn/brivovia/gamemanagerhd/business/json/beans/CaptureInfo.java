/*
 * Plain record of one image URL plus an integer flag isV.
 */
package cn.brivovia.gamemanagerhd.business.json.beans;

public class CaptureInfo {
    public String imgUrl;
    public int isV;
}
