package cn.brivovia.gamemanagerhd.business.json;

import cn.brivovia.gamemanagerhd.util.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Gson conversions used by the data stores. Untyped values come back as Gson's own maps
 * (LinkedTreeMap), lists and doubles, which DataStoreUtil then reads by key. Text that is not
 * valid JSON for the asked type gives null.
 */
public class JsonUtil {

    private static final String TAG = "JsonUtil";

    /**
     * A Gson instance is thread-safe, so this one is shared by every caller.
     */
    private static final Gson gson = new Gson();

    public static <T> List<T> jsonToList(String json, Type listType) {
        try {
            return gson.fromJson(json, listType);
        } catch (JsonParseException e) {
            Logger.e(TAG, "jsonToList: " + e.getMessage());
            return null;
        }
    }

    public static <T> T jsonToBean(String json, Class<T> classOfT) {
        try {
            return gson.fromJson(json, classOfT);
        } catch (JsonParseException e) {
            Logger.e(TAG, "jsonToBean: " + e.getMessage());
            return null;
        }
    }

    /**
     * A JSON object as a map from its names to untyped values.
     */
    public static Map<?, ?> jsonToMap(String json) {
        try {
            // Numbers inside come back as Double, so {"id":12} maps "id" to 12.0. GameItem's
            // getters turn that back into 12. Nested objects come back as maps, and arrays as
            // lists.
            return gson.fromJson(json, Map.class);
        } catch (JsonParseException e) {
            Logger.e(TAG, "jsonToMap: " + e.getMessage());
            return null;
        }
    }
}
