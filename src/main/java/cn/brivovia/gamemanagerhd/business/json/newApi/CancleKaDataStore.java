/*
 * Keeps only the parsed root: parserJson always returns null, so only the base response id and
 * state getters report anything.
 */
package cn.brivovia.gamemanagerhd.business.json.newApi;

public class CancleKaDataStore extends BaseDataStore{

    @Override
    public Object parserJson(String key, String parserKey) {
        return null;
    }

    @Override
    public void cleanCache(String key) {
        mRespRoot = null;
    }
}
