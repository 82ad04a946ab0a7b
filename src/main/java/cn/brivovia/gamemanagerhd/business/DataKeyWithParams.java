/*
 * Extends DataKey with an untyped argument array; the copy constructor keeps only the source's key
 * string, not its params.
 */
package cn.brivovia.gamemanagerhd.business;

public class DataKeyWithParams extends DataKey {
    public DataKeyWithParams(String key) {
        super(key);
    }
    
    public DataKeyWithParams(DataKey key) {
        super(key.key);
    }
    
    private Object[] mParams;
    
    public Object[] getParams() {
        return mParams;
    }
    
    public void setParams(Object... params) {
        mParams = params;
    }
}
