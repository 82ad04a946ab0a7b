/*
 * Groups one game's info, package and event nodes. It also serves as a Gson InstanceCreator:
 * createInstance compares the requested Type against a TypeToken for each of those three node
 * classes and returns a new empty instance of the match. Any other type gets null.
 */
package cn.brivovia.gamemanagerhd.business.json.newApi.beans;

import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;

public class GameItemNode implements InstanceCreator<Serializable>, Serializable {
    
    /** 游戏基本信息数据 */
	public GameInfoNode game;
	
	public GamePkgNode gpkg;
	
	public GameEventInfoNode eventinfo;
	
	@Override
	public Serializable createInstance(Type type) {
		if(type.equals(new TypeToken<GameInfoNode>() {
        }.getType())) {
			return new GameInfoNode();
		} else if(type.equals(new TypeToken<GamePkgNode>() {
        }.getType())) {
            return new GamePkgNode();
        } else if(type.equals(new TypeToken<GameEventInfoNode>() {
        }.getType())) {
            return new GameEventInfoNode();
        }
		return null;
	}
}
