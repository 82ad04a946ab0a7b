/*
 * Adds per-column paging data, a start index and a total, read from a stored response.
 */
package cn.brivovia.gamemanagerhd.business.json;

/**
 * 其类型解析工厂自定义的分页数据内容对象
 */
public interface DataStorePager extends DataStore {

    class Pager {
        /** 此分页显示的起始索引 */
        public int index;
        /** 全部分页的总数 */
        public int total;
    }

    Pager getPagerInfo(String jsonKey, String type);
}
