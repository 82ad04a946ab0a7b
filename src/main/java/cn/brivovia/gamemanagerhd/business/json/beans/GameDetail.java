/*
 * Groups a game's info, install package and event info, and serves as a Gson InstanceCreator that
 * builds an empty object for each of those three member types. createInstance compares the
 * requested Type with each TypeToken's type in turn and returns null for any other type.
 */
package cn.brivovia.gamemanagerhd.business.json.beans;

import cn.brivovia.gamemanagerhd.business.json.newApi.beans.GameEventInfoNode;

import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;

/**
 * 游戏详情
 * 
 */
public class GameDetail implements InstanceCreator<Serializable>, Serializable {

	public GameInfo game;

	public GamePkgInfo gpkg;

	public GameEventInfoNode eventinfo;
	
	@Override
	public Serializable createInstance(Type type) {
		
		if (type.equals(new TypeToken<GameInfo>() {}.getType())) {
			return new GameInfo();
		}else if (type.equals(new TypeToken<GamePkgInfo>() {}.getType())) {
			return new GamePkgInfo();
		} else if(type.equals(new TypeToken<GameEventInfoNode>() {

		          }.getType())){

			return new GameEventInfoNode();
		}else {
			return null;
		}
	}

}
