/*
 * Wraps a private KaInfo list exposed through getInfoList. As a Gson InstanceCreator it returns a
 * new empty ArrayList whenever a List<KaInfo> is requested.
 */
package cn.brivovia.gamemanagerhd.business.json.newApi.beans;

import com.google.gson.InstanceCreator;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class LastestKainfoList implements InstanceCreator<List<KaInfo>>, Serializable {
    private List<KaInfo> list;

    public LastestKainfoList() {

    }

    public List<KaInfo> getInfoList() {
        return list;
    }

    @Override
    public List<KaInfo> createInstance(Type type) {
        return new ArrayList<KaInfo>();
    }
    
}
