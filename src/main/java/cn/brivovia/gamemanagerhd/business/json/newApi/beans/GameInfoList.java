/*
 * Wraps a private list of GameItemNode that is read through getInfoList. It also serves as a Gson
 * InstanceCreator that returns a new empty ArrayList each time Gson asks for a List<GameItemNode>.
 */
package cn.brivovia.gamemanagerhd.business.json.newApi.beans;

import com.google.gson.InstanceCreator;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class GameInfoList implements InstanceCreator<List<GameItemNode>>, Serializable {
    private List<GameItemNode> list;

    public GameInfoList() {

    }

    public List<GameItemNode> getInfoList() {
        return list;
    }

    @Override
    public List<GameItemNode> createInstance(Type type) {
        return new ArrayList<GameItemNode>();
    }
}
