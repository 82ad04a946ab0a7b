/*
 * List source for collection pages, registered with type code 101 and parameter name collist. Its
 * provider pages through the list of the colid taken from the URI.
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
public class CollectionListAction extends BaseListAction {

    public CollectionListAction() {
        super(BusinessConst.DataStoreKeys.COL_GAME_LIST, "101", "collist");
    }

    @Override
    public ParamsProvider createFragment(Uri uri) {
        // Read once when the fragment is created; a URI without colid sends null with every
        // request.
        final String colId = uri.getQueryParameter("colid");

        return new ParamsProvider() {

            @Override
            public int getPosition(DataKeyWithParams paramObj) {
                Object[] params = paramObj.getParams();
                // Parameters are stored as colid, start, count, so index 1 is the start offset of
                // the page.
                return (Integer) params[1];
            }

            @Override
            public DataKeyWithParams createParams(DataKey key, int start, int count) {
                DataKeyWithParams paramObj = new DataKeyWithParams(key);
                paramObj.setParams(colId, start, count);
                return paramObj;
            }
        };
    }

}
