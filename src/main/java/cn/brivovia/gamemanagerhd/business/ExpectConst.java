/*
 * Follow status codes, 1 and -1; the private constructor prevents instances.
 */
package cn.brivovia.gamemanagerhd.business;

public class ExpectConst {
    private ExpectConst() {};
    
    /** 关注 */
    public static final int STATUS_FOLLOW = 1;

    /** 取消关注 */
    public static final int STATUS_CANCEL_FOLLOW = -1;
}
