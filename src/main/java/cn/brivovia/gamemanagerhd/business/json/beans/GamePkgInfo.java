/*
 * Install-package record for a game, with an optional list of data packages. As a Gson
 * InstanceCreator for List<GameDataPkgsField> it returns a fresh empty ArrayList, which Gson can
 * fill into dataPkgsField once the creator is registered.
 */
package cn.brivovia.gamemanagerhd.business.json.beans;

import com.google.gson.InstanceCreator;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 游戏安装包信息
 * 
 */
public class GamePkgInfo implements InstanceCreator<List<GameDataPkgsField>>,Serializable {
    
    public int id;
    
    // 所属游戏ID
    public int gameId;
    
    // 软件包名，对应android端是Java包名，iOS端是SchemeURL
    public String packageName;
    
    // 游戏类型，获取服务端游戏类型字符串，取第一个字符转换成整型
    public String gameType;
    
    // 游戏名称
    public String name;
    
    // 游戏版本名称
    public String versionName;
    
    // 游戏版本号
    public String orgVersionCode;
    
    // 安装包下载URL
    public String downUrl;
    
    // 签名信息
    public String signMD5;
    
    // 版本更新描述
    public String versionUpdateDesc;
    
    // 空间: 字节
    public long fileSize;
    
    // 是否有数据包
    public String hasDataPkgs;
    
    // 所属数据包ID列表(json)
    public String dataPackageIds;
    public String datapkgInstallPath;
    public int type;
    
    // 数据包信息列表
    public List<GameDataPkgsField> dataPkgsField;
    @Override
    public List<GameDataPkgsField> createInstance(Type instanceType) {
        // A new list on every call, so no two parsed packages share one list object.
        ArrayList<GameDataPkgsField> gameDataPkgsFields = new ArrayList<GameDataPkgsField>();
        return gameDataPkgsFields;
    }
}
