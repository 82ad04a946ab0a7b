/*
 * Turns parsed JSON data into GameItem value maps that hold only the requested key names. Gson's
 * generic LinkedTreeMap items are read by key, and colon paths descend into nested objects or into
 * the first element of nested lists. Typed bean objects are read through their public fields by
 * reflection. The list and map helpers call getGameItem on each element and skip null results.
 */
package cn.brivovia.gamemanagerhd.business.json;

import cn.brivovia.gamemanagerhd.business.bean.GameItem;

import com.google.gson.internal.LinkedTreeMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataStoreUtil {

    /**
     * Every map key must be a String and every value a LinkedTreeMap, or the casts throw
     * ClassCastException. The output keeps the input keys.
     */
    public static Map<String, GameItem> getGmaeItemMap(String[] keyNames, Map<?, ?> dataMap) {
        Map<String, GameItem> gameItemMap = new HashMap<String, GameItem>();
        Set<?> keySet = dataMap.keySet();
        for (Iterator<?> iterator = keySet.iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            LinkedTreeMap<String, Object> dataItem = (LinkedTreeMap<String, Object>) dataMap.get(key);
            GameItem item = getGameItem(keyNames, dataItem);
            if (item != null) {
                gameItemMap.put(key, item);
            }
        }
        return gameItemMap;
    }

    /**
     * Output order follows input order. Elements whose reflection lookup fails are left out, so
     * the result can be shorter than the input.
     */
    public static List<GameItem> getGmaeItemList(String[] keyNames, List<?> dataList) {
        List<GameItem> gameItemList = new ArrayList<GameItem>();
        int dataLen = dataList.size();
        for (int i = 0; i < dataLen; i++) {
            Object dataItem = dataList.get(i);
            GameItem item = getGameItem(keyNames, dataItem);
            if (item != null) {
                gameItemList.add(item);
            }
        }
        return gameItemList;
    }

    public static GameItem getGameItem(String[] keyNames, Object dataItem) {
        GameItem item;
        if (dataItem instanceof LinkedTreeMap<?, ?>) {
            item = new GameItem();
            setGameItemMapValue(keyNames, item.getValueMap(), (LinkedTreeMap<String, Object>) dataItem);
        } else {
            // Anything that is not a LinkedTreeMap is read by reflection, which yields null if any
            // key name lacks a matching public field.
            item = getGameItemReflect(keyNames, dataItem);
        }
        return item;
    }

    private static void setGameItemMapValue(String[] keyNames, Map<String, Object> valueMap, LinkedTreeMap<String, Object> dataItem) {
        int len = keyNames.length;
        for (int i = 0; i < len; i++) {
            // Every requested name gets an entry, and that entry holds null when the path finds
            // nothing.
            Object value = getGameItemMapValue(keyNames[i], dataItem);
            valueMap.put(keyNames[i], value);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object getGameItemMapValue(String key, LinkedTreeMap<String, Object> dataItem) {
        Object value = null;
        // For "info:tags:name", the first step reads "info", newKey becomes "tags:name", and
        // recursion continues. If "tags" holds a list, "name" is read from its first element only.
        if (key.contains(":")) {// 深度解析
            String[] keySpli = key.split(":");
            Object objCache = dataItem.get(keySpli[0]);
            if (objCache != null) {
                String newKey = key.substring(keySpli[0].length() + 1, key.length());
                if (objCache instanceof LinkedTreeMap) {
                    value = getGameItemMapValue(newKey, (LinkedTreeMap<String, Object>) objCache);
                } else if (objCache instanceof List) {
                    List<?> childDataList = (List<?>) objCache;
                    if (childDataList != null && childDataList.size() > 0) {
                        Object temp = childDataList.get(0);
                        if (temp != null) {
                            // The first element is cast to LinkedTreeMap, so a list of plain
                            // values throws ClassCastException here.
                            value = getGameItemMapValue(newKey, (LinkedTreeMap<String, Object>) temp);
                        }
                    }
                }
            }
        } else {
            value = dataItem.get(key);
        }
        return value;
    }

    private static GameItem getGameItemReflect(String[] keyNames, Object dataItem) {
        GameItem item = new GameItem();
        Map<String, Object> valueMap = item.getValueMap();
        try {
            int len = keyNames.length;
            Class<?> c = dataItem.getClass();
            for (int i = 0; i < len; i++) {
                String key = keyNames[i];
                // getField finds only public fields, inherited ones included. One missing name
                // aborts the whole item, which becomes null after the stack trace is printed.
                Field f = c.getField(key);
                Object obj = f.get(dataItem);
                valueMap.put(key, obj);
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            item = null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            item = null;
        }
        return item;
    }
}
