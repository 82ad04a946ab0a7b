/*
 * Holds extra data attached to an app: tag, label, kind, data path, creation time, count and a
 * JSON object. Its one constructor sets them all together, and the fields stay public for direct
 * change.
 */
package cn.brivovia.gamemanagerhd.pojo;

import org.json.JSONObject;

/**
 * 应用附加结构体
 */
public class ExtraInfo {
    public String tag;
    public String label;
    public int kind;
    public String dataPath;
    public long createTime;
    public int count;
    public JSONObject json;

    public ExtraInfo(String tag, String label, int kind, String dataPath, long createTime,
                     int count, JSONObject json) {
        super();
        this.tag = tag;
        this.label = label;
        this.kind = kind;
        this.dataPath = dataPath;
        this.createTime = createTime;
        this.count = count;
        this.json = json;
    }
}
