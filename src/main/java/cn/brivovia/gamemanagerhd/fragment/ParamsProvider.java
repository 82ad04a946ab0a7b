/*
 * Lets paged adapters build the request key for a page and read the page position back from such a
 * key; an implementation's two methods must agree on where the position sits in the params array.
 */
package cn.brivovia.gamemanagerhd.fragment;

import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.DataKeyWithParams;

/**
 * 参数提供者接口
 */
public interface ParamsProvider {
    
    /**
     * 创建带页号、页大小参数的DataKeyWithParams
     */
    DataKeyWithParams createParams(DataKey key, int position, int length);

    /**
     * 从带参数的key中取出页号
     */
    int getPosition(DataKeyWithParams key);
    
    /**
     * 默认的参数提供者：参数依次为固定参数、页号、页大小
     */
    class DefaultParamsProvider implements ParamsProvider {
        private Object params;

        public DefaultParamsProvider(Object params) {
            this.params = params;
        }

        @Override
        public DataKeyWithParams createParams(DataKey key, int position, int length) {
            DataKeyWithParams paramsKey = new DataKeyWithParams(key);
            // Params are {fixed, position, length}; for example, fixed 7, position 20 and length
            // 10 give {7, 20, 10}, and getPosition returns 20.
            paramsKey.setParams(this.params, position, length);

            return paramsKey;
        }

        @Override
        public int getPosition(DataKeyWithParams key) {
            return (Integer) key.getParams()[1];
        }
    }
}
