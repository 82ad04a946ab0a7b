/*
 * Static helpers that turn raw values into display text. They reformat a date string, scale a byte
 * count to a unit, round a download count down to units of 万, and map gift status and error codes
 * to string resources. Date formatters are cached per thread, because SimpleDateFormat keeps
 * mutable state and must not be shared between threads.
 */
package cn.brivovia.gamemanagerhd.fragment.util;

import android.content.Context;

import cn.brivovia.gamemanagerhd.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class TextFormatter {
    /**
     * Both caches are created on first use in initFormatters; each thread then builds and keeps
     * its own formatter.
     */
    private static ThreadLocal<DateFormat> shortDateFormatCache = null;
    private static ThreadLocal<DateFormat> fullDateFormatCache = null;

    public static final String formatShortDate(String strDate) {
        initFormatters();
        // Parses with the yyyy-MM-dd hh:mm:ss pattern and prints with yyyy/M/d, which drops the
        // time and the leading zeros of month and day. Input that does not parse gives null.
        return convertDateFormat(strDate, fullDateFormatCache.get(), shortDateFormatCache.get());
    }

    private static final void initFormatters() {
        if (shortDateFormatCache == null) {
            shortDateFormatCache = new ThreadLocal<DateFormat>();
        }

        if (shortDateFormatCache.get() == null) {
            SimpleDateFormat shortFormat = new SimpleDateFormat("yyyy/M/d");
            shortDateFormatCache.set(shortFormat);
        }

        if (fullDateFormatCache == null) {
            fullDateFormatCache = new ThreadLocal<DateFormat>();
        }

        if (fullDateFormatCache.get() == null) {
            SimpleDateFormat fullFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            fullDateFormatCache.set(fullFormat);
        }
    }

    public static final String convertDateFormat(String strDate, DateFormat fromFormat, DateFormat toFormat) {
        String dateString = null;
        Date date;
        try {
            // A ParseException is swallowed and dateString stays null, so callers must handle a
            // null result.
            date = fromFormat.parse(strDate);
            dateString = toFormat.format(date);
        } catch (ParseException e) {
        }
        return dateString;

    }

    public static final String formatFileSize(long number) {
        // One decimal place is kept; e.g. 1536 gives 1.5KB and 3145728 gives 3.0MB. Values under
        // 1024 print as whole bytes, such as 500B.
        DecimalFormat formatter = new DecimalFormat("0.0");
        String result = null;
        // The TB bound uses a long literal because 1024 to the fourth power overflows int; the
        // other bounds still fit in int.
        if (number >= 1024l * 1024 * 1024 * 1024)
            result = formatter.format(number / (1024d * 1024 * 1024 * 1024)) + "TB";
        else if (number >= 1024 * 1024 * 1024)
            result = formatter.format(number / (1024d * 1024 * 1024)) + "GB";
        else if (number >= 1024 * 1024)
            result = formatter.format(number / (1024d * 1024)) + "MB";
        else if (number >= 1024)
            result = formatter.format(number / 1024d) + "KB";
        else
            result = number + "B";
        return result;

    }

    /**
     * 获取游戏详情中的下载次数，如1234567,返回123万+次下载
     */
    public static final String formatDownloadCount(int downcount) {
        // Counts under 10000 are raised to 10000 so the text never shows 0. The division
        // truncates, e.g. 1234567 gives 123 and 5000 gives 1.
        int wan = downcount < 10000 ? 10000 : downcount;
        wan = wan / 10000;
        return String.valueOf(wan) + "万+次下载";
    }

    /**
     * 获取礼包状态文字显示
     */
    public static final String getGiftStatusText(Context context, int giftStatus) {
        String statusStr = "";
        // A null context gives an empty string instead of a resource lookup.
        if (context == null)
            return statusStr;

        // Some codes share one text (10 and 21, 25 and 256, 32 and 512, 40 and 768). Any code not
        // listed falls to the unknown-status text.
        switch (giftStatus) {
            case 0:
                statusStr = context.getString(R.string.gift_status_not_started);
                break;
            case 10:
            case 21:
                statusStr = context.getString(R.string.gift_status_book_available);
                break;
            case 20:
                statusStr = context.getString(R.string.gift_status_book_end);
                break;
            case 11:
                statusStr = context.getString(R.string.gift_status_book_stop);
                break;
            case 25:
            case 256:
                statusStr = context.getString(R.string.gift_status_book_success);
                break;
            case 30:
                statusStr = context.getString(R.string.gift_status_get_available);
                break;
            case 32:
            case 512:
                statusStr = context.getString(R.string.gift_status_get_success);
                break;
            case 31:
                statusStr = context.getString(R.string.gift_status_get_stop);
                break;

            case 35:
                statusStr = context.getString(R.string.gift_status_dredge_prepare);
                break;
            case 40:
            case 768: // 开通中有效状态
                statusStr = context.getString(R.string.gift_status_dredge_available);
                break;
            case 41:
                statusStr = context.getString(R.string.gift_status_dredge_stop);
                break;
            case 50:
                statusStr = context.getString(R.string.gift_status_expired);
                break;
            case 1 :
                statusStr = context.getString(R.string.gift_status_book_prepare); 
                break;
            case 1024:
                statusStr = context.getString(R.string.gift_status_booking); 
                break;
            case 1280 ://领取中
                statusStr = context.getString(R.string.gift_status_getting);
                break;
            case 1536 ://开通中
                statusStr = context.getString(R.string.gift_status_dredging);
                break;
            default:
                statusStr = context.getString(R.string.gift_status_unknow);
                break;

        }
        return statusStr;
    }

    /**
     * 根据giftStatus和错误代码editerrorLabel 获取错误提示信息
     */
    public static final String getGiftErrorText(Context context, int giftStatus, int editerrorLabel, String errorMessage) {
        String error;
        if (context == null)
            return "";
        // The error code chooses the kind of message, and giftStatus refines it. When no
        // status-specific text exists, the server's errorMessage is returned as given, and it may
        // itself be null.
        switch (editerrorLabel) {
            case 5000101: // 礼包不存在
            case 5000201:
            case 5000205:
                error = context.getString(R.string.gift_error_gift_not_exist);
                break;
            case 5000104:
            case 5000106:
            case 5000108:
            case 5000202:
            case 5000110:
            case 5000107:
                // Only statuses 40, 30 and 10 have an illegal-state text; any other status falls
                // back to errorMessage.
                error = getIllegalStateText(context, giftStatus);
                if (error == null) {
                    error = errorMessage;
                }
                break;
            case 5000105: // 已没有可发放的礼包CDKEY
            case 5000208: // 已没有可发放的礼包CDKEY
            case 5000206: // 已没有可发放的礼包CDKEY
            case 5000207: // 已没有可发放的礼包CDKEY
                // Status 40 gets its own out-of-stock text, and every other status gets the
                // general one.
                if (giftStatus == 40)
                    error = context.getString(R.string.gift_error_dredge_out);
                else
                    error = context.getString(R.string.gift_error_gift_out);
                break;
            case 5000111:
            case 5000112:
                error = context.getString(R.string.gift_error_restrit_over_max);
                break;
            case 5000203:
            case 5000204:
            case 4000005:
                // These codes show the server's own message.
                error = errorMessage;
                break;
            default:
                // Same fallback as above, but using the failure texts for statuses 40, 30 and 10.
                error = getFailText(context, giftStatus);
                if (error == null) {
                    error = errorMessage;
                }
                break;
        }
        return error;
    }

    /**
     * 获取非法操作提示
     */
    private static String getIllegalStateText(Context context, int giftStatus) {
        String illegalState = null;
        // Returns null for any status other than 40, 30 or 10, and getGiftErrorText then uses the
        // server message instead.
        switch (giftStatus) {
            case 40:
                illegalState = context.getString(R.string.gift_error_dredge_illegal_state);
                break;
            case 30:
                illegalState = context.getString(R.string.gift_error_get_illegal_state);
                break;
            case 10:
                illegalState = context.getString(R.string.gift_error_book_illegal_state);
                break;
        }
        return illegalState;
    }

    /**
     * 获取操作失败提示
     */
    private static String getFailText(Context context, int giftStatus) {
        String failText = null;
        // Same mapping shape as getIllegalStateText, with null for unmatched statuses.
        switch (giftStatus) {
            case 40:
                failText = context.getString(R.string.gift_error_dredge_fail);
                break;
            case 30:
                failText = context.getString(R.string.gift_error_get_fail);
                break;
            case 10:
                failText = context.getString(R.string.gift_error_book_fail);
                break;
        }
        return failText;
    }


}
