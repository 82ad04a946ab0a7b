/*
 * Base for list data sources. It fixes a data key, a type code and a parameter name at
 * construction, and each subclass turns an alink URI into a ParamsProvider that builds paged
 * request parameters for that key.
 */
package cn.brivovia.gamemanagerhd.action.datasource;

import android.net.Uri;

import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.fragment.ParamsProvider;

public abstract class BaseListAction {

    private DataKey dataKey;
    private String typeCode;
    private String paramName;

    public DataKey getDataKey() {
        return dataKey;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public String getParamName() {
        return paramName;
    }

    public BaseListAction(DataKey key, String typeCode, String paramName) {
        this.dataKey = key;
        this.typeCode = typeCode;
        this.paramName = paramName;
    }

    public abstract ParamsProvider createFragment(Uri uri);

}
