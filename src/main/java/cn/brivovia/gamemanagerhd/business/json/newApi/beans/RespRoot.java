/*
 * Response envelope holding a RespState, a data payload kept as a raw string, a RespPager and an
 * id. As a Gson InstanceCreator it builds an empty RespState or RespPager on request and returns
 * null for any other type.
 */
package cn.brivovia.gamemanagerhd.business.json.newApi.beans;

import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;

public class RespRoot implements InstanceCreator<Serializable>, Serializable {

	
	public RespState state;
	public String data;
	public RespPager page;
	public long id;
	
	@Override
	public Serializable createInstance(Type type) {
		if (type.equals(new TypeToken<RespState>() {}.getType())) {
			return new RespState();

		} else if (type.equals(new TypeToken<RespPager>() {}.getType())) {
			return new RespPager();
		}
		return null;
	}
	
}
