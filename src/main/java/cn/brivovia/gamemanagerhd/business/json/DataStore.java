/*
 * Contract for stores that parse a whole JSON response under a key and then hand out typed columns
 * or values built from named fields, which cleanCache later drops.
 */
package cn.brivovia.gamemanagerhd.business.json;

import java.io.Serializable;
import java.util.List;

public interface DataStore<T extends Serializable> {

    boolean parserTotalJson(String key, String jsonText);

    Object parserJson(String key, String type);

    T getValue(String jsonKey, String type, String[] keyNames);

    List<T> getValueList(String jsonKey, String type, String[] keyNames);

    T getValueFromCache(String jsonKey, String type, String[] keyNames, Comparable<Serializable> comparable);

    void cleanCache(String resId);

}
