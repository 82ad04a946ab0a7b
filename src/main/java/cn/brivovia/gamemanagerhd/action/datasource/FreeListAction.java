/*
 * List source for free-game pages, registered with type code 601 and parameter name freelist. Its
 * provider pages through the list named by the URI's freeid.
 */
package cn.brivovia.gamemanagerhd.action.datasource;

import android.net.Uri;

import cn.brivovia.gamemanagerhd.business.BusinessConst;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.DataKeyWithParams;
import cn.brivovia.gamemanagerhd.fragment.ParamsProvider;

public class FreeListAction extends BaseListAction {

    public FreeListAction() {
        super(BusinessConst.DataStoreKeys.FREE_GAME_LIST, "601", "freelist");
    }

    @Override
    public ParamsProvider createFragment(Uri uri) {
        // Read once when the fragment is created; a URI without freeid sends null with every
        // request.
        final String freeId = uri.getQueryParameter("freeid");

        return new ParamsProvider() {

            @Override
            public int getPosition(DataKeyWithParams paramObj) {
                Object[] params = paramObj.getParams();
                // Reads back start, the second of the freeid, start and count parameters set in
                // createParams.
                return (Integer) params[1];
            }

            @Override
            public DataKeyWithParams createParams(DataKey key, int start, int count) {
                DataKeyWithParams paramObj = new DataKeyWithParams(key);
                paramObj.setParams(freeId, start, count);
                return paramObj;
            }
        };
    }

}
