/*
 * Holds a list of InstalledGameGift and a currTime string. As a Gson InstanceCreator it returns a
 * new empty ArrayList for that list type, and unlike GameInfoList it is not Serializable.
 */
package cn.brivovia.gamemanagerhd.business.json.newApi.beans;

import com.google.gson.InstanceCreator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class InstalledGameGiftList implements InstanceCreator<List<InstalledGameGift>>{
    
    public List<InstalledGameGift> list;
    
    public String currTime;
    
    public InstalledGameGiftList() { }
    
    @Override
    public List<InstalledGameGift> createInstance(Type type) {
        return new ArrayList<InstalledGameGift>();
    }
}
