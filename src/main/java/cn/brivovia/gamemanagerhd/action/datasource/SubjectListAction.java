/*
 * Builds one combined request for a subject page that holds several collections plus a free list.
 * createFragment splits the colid parameter, gives each id a slot letter, fills two strings and
 * formats them into the data key's URL. The returned provider always requests that same URL. The
 * dash-separated parts of the first string are stored in lastParts, which getLastParts returns
 * until the next call overwrites them.
 */
package cn.brivovia.gamemanagerhd.action.datasource;

import android.net.Uri;

import cn.brivovia.gamemanagerhd.business.BusinessConst;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.DataKeyWithParams;
import cn.brivovia.gamemanagerhd.fragment.ParamsProvider;

/**
 * 专题Action
 *
 */
public class SubjectListAction extends BaseListAction {

    public static final String[] SLOT_NAMES = {
        "b", "c", "d", "e", "f", "g", "h", "i", "j", "h"
    };

    private final String colUrlFormat = "%s-colid|%s^%s-pstart|0^%s-pcount|50";
    private final String freeUrlFormat = "a-freeid|%s^a-pcount|24";

    private String[] lastParts = null;

    public String[] getLastParts() {
        return lastParts;
    }

    public SubjectListAction() {
        super(BusinessConst.DataStoreKeys.SUBJECT_GAME_LIST, "", "collist");
    }

    @Override
    public ParamsProvider createFragment(Uri uri) {
        final String colId = uri.getQueryParameter("colid");
        final String freeId = uri.getQueryParameter("freeid");

        StringBuilder urlParamBuf = new StringBuilder("a601");
        StringBuilder freeParamBuf = new StringBuilder(String.format(freeUrlFormat, freeId));
        // 只有一个专题
        if (colId.contains(",") == false) {
            appendColumn(urlParamBuf, freeParamBuf, SLOT_NAMES[0], colId);
        } else {
            // At most ten ids fit, one per SLOT_NAMES entry. Example: colid 5,9 with freeid 3
            // gives a601-b101-c101 and
            // a-freeid|3^a-pcount|24^b-colid|5^b-pstart|0^b-pcount|50^c-colid|9^c-pstart|0^c-pcount|50,
            // and lastParts becomes a601, b101, c101.
            String[] idArgs = colId.split(",");
            int idx = 0;
            for (String arg : idArgs) {
                appendColumn(urlParamBuf, freeParamBuf, SLOT_NAMES[idx], arg);
                idx++;
            }
        }
        String baseUrl = getDataKey().getUrl();

        String urlParam1 = urlParamBuf.toString();
        String urlParam2 = freeParamBuf.toString();
        final String fullUrl = String.format(baseUrl, urlParam1, urlParam2);

        if (urlParam1.contains("-")) {
            lastParts = urlParam1.split("-");
        } else {
            lastParts = new String[] {
                urlParam1
            };
        }

        return new ParamsProvider() {

            @Override
            public int getPosition(DataKeyWithParams paramObj) {
                return 0;
            }

            @Override
            public DataKeyWithParams createParams(DataKey key, int start, int count) {
                // Start and count are ignored, so every page request uses the same fixed URL, and
                // getPosition always reports 0.
                DataKeyWithParams paramObj = new DataKeyWithParams(key.getKey());
                paramObj.setUrl(fullUrl);
                return paramObj;
            }
        };
    }

    private void appendColumn(StringBuilder urlBuf, StringBuilder freeBuf, String slotName,
            String id) {
        urlBuf.append("-").append(slotName).append("101");
        freeBuf.append("^").append(String.format(colUrlFormat, slotName, id, slotName, slotName));
    }

}
