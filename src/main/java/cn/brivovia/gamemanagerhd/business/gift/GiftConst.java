/*
 * Holds integer and string constants for gifts: issue forms, two positive/negative flags,
 * categories, status codes and separators.
 */
package cn.brivovia.gamemanagerhd.business.gift;

public class GiftConst {
    /**
     * The private constructor prevents instances; only the static fields are meant to be used.
     */
    private GiftConst() {

    }

    public static final int ISSUE_FORM_AUTO = 0;
    public static final int ISSUE_FORM_TRANSIT = 1;

    public static final int SOLE_POSITIVE = 1;
    public static final int SOLE_NEGATIVE = 0;

    public static final int GIFTING_POSITIVE = 1;
    public static final int GIFTING_NEGATIVE = 0;


    // category of gift
    public static final int CATEGORY_NOVICE = 1;
    public static final int CATEGORY_CODE = 2;
    public static final int CATEGORY_VIP = 3;


    /**
     * Server status codes fall into separate bands for booking (1–25), getting (29–32), dredging
     * (35–41) and expiry (50), plus -1.
     */
    public static final int STATUS_NOT_STARTED   = 0;

    public static final int STATUS_BOOK_PREPARE  = 1;
    public static final int STATUS_BOOK_AVAILABLE= 10;
    public static final int STATUS_BOOK_STOP     = 11;
    public static final int STATUS_BOOK_END      = 20;
    public static final int STATUS_BOOK_CANCELED = 21;
    public static final int STATUS_BOOK_SUCCESS  = 25;

    public static final int STATUS_DREDGE_PREPARE= 35;
    public static final int STATUS_DREDGE_AVAILABLE = 40;
    public static final int STATUS_DREDGE_STOP   = 41;

    public static final int STATUS_GET_PREPARE   = 29;
    public static final int STATUS_GET_AVAILABLE = 30;
    public static final int STATUS_GET_STOP      = 31;
    public static final int STATUS_GET_SUCCESS   = 32;

    public static final int STATUS_EXPIRED       = 50;

    // 礼包未知的状态（包括各种当前不明白的或者是不可能的状态）
    public static final int STATUS_UNKNOWN       = -1;



    /// 以下的状态是本地设置的状态

    public static final int STATUS_LOCAL_BOOK_SUCCESS   = 0x100;
    /**
     * Local statuses are multiples of 0x100 (256 and up), so they never collide with the server
     * codes, which lie between -1 and 50.
     */
    public static final int STATUS_LOCAL_GET_SUCCESS    = 0x200;
    public static final int STATUS_LOCAL_DREDGE_SUCCESS = 0x300;

    public static final int STATUS_LOCAL_BOOKING        = 0x400;
    public static final int STATUS_LOCAL_GETTING        = 0x500;
    public static final int STATUS_LOCAL_DREDGING       = 0x600;

    public static final int STATUS_LOCAL_BOOK_CANCELED  = 0x700;





    /**
     * A tab and a comma are the two separator strings.
     */
    public static final String SPERATOR_CODE = "\t";
    public static final String SPERATOR_PROPERTY = ",";
}
