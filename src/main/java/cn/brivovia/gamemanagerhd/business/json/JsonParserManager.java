/*
 * Wraps Gson to turn response text into beans and typed column lists. parserRootNote decodes the
 * root response with a Gson whose String fields accept nested JSON, and it logs failures instead
 * of throwing. parser(RespJson, type) finds the column named type and hands its data fragment to
 * JsonUtil, while the String overloads pass text straight to JsonUtil. A single lazily created
 * instance is shared through getInstance.
 */
package cn.brivovia.gamemanagerhd.business.json;

import cn.brivovia.gamemanagerhd.business.json.beans.ColumnArray;
import cn.brivovia.gamemanagerhd.business.json.beans.RespJson;
import cn.brivovia.gamemanagerhd.util.Logger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class JsonParserManager {

    private static JsonParserManager s_instance;

    /**
     * Created on the first call; later calls return the same object.
     */
    public static JsonParserManager getInstance() {
        if (s_instance == null) {
            s_instance = new JsonParserManager();
        }
        return s_instance;
    }

    private JsonParserManager() {
    }

    /** String fields also take JSON arrays and objects, kept as their raw JSON text */
    private Gson getGsonInatsnce() {
        // A new Gson is built on every call, so every parserRootNote gets the adapter.
        return new GsonBuilder().registerTypeAdapter(String.class, new GsonStringAdapter()).create();
    }

    class GsonStringAdapter implements JsonDeserializer<Object> {
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return asString(json, typeOfT, context);
        }

        public String asString(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // Primitives go through getAsString, so the number 12 becomes "12" and true becomes
            // "true".
            String result = json.isJsonArray() || json.isJsonObject() ? json.toString() : json.getAsString();
            return result;
        }
    }

    public <T> T parserRootNote(String jsonText, Class<? extends T> classOfT) {
        T t = null;
        try {
            Gson gson = getGsonInatsnce();
            // Any exception, malformed JSON included, is printed and logged with the full input
            // text, and null is returned.
            t = gson.fromJson(jsonText, classOfT);
        } catch (Exception e) {
            e.printStackTrace();
            String errMsg = "something go wrong: " + e.getMessage() + " \n in decoding json: " + jsonText;
            Logger.e("JsonParserManager", errMsg);
        }
        return t;
    }

    public <T> List<T> parser(RespJson json, String type) {
        if (json == null) {
            throw new IllegalArgumentException("RespJson can not be null when invoked this method");
        }
        List<T> list = null;
        List<ColumnArray> colList = json.getColumnArray();
        int colLen = colList.size();
        // Only the first column whose col_name equals type is used. No match, or no columns at
        // all, leaves the result null.
        for (int i = 0; i < colLen; i++) {
            ColumnArray col = colList.get(i);
            if (type.equals(col.col_name)) {
                java.lang.reflect.Type cType = new TypeToken<List<T>>() {
                }.getType();
                list = JsonUtil.jsonToList(col.data_frag, cType);
                break;
            }
        }
        return list;
    }

    /**
     * Parses a bare JSON array text through JsonUtil, without looking up any column.
     */
    public <T> List<T> parser(String jsonText) {
        if (jsonText == null) {
            throw new IllegalArgumentException("data can not be null when invoked this method");
        }
        Type listType = new TypeToken<List<T>>() {
        }.getType();
        return JsonUtil.jsonToList(jsonText, listType);
    }

    /**
     * 使用GSON解析框架将json数据内容转换为java对象，具体数据级别取决于传入的jsonText 单个数据源可传这里传整个jsonText也可直接传dataFrag
     * 列表类型使用自定义的解析方式，可参考:<br/>
     * <code>
     *       Type classType = new TypeToken<BundleData>(){}.getType();<br/>
     *       T result = (T) JsonUtil.jsonToBean(jsonText, classType); <br/>
     *       return result;<br/>
     * </code>
     * 
     * @param jsonText
     *            待解析的json字段，可以截取部分，取决于classOfT的实现模型
     * @param classOfT
     *            解析后的bean对象类型
     * @return 构造的指定bean类对象
     */
    public <T> T parser(String jsonText, Class<? extends T> classOfT) {
        if (jsonText == null) {
            throw new IllegalArgumentException("data can not be null when invoked this method");
        }
        return JsonUtil.jsonToBean(jsonText, classOfT);
    }

}
