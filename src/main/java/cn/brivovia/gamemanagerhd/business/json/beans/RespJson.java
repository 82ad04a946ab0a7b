/*
 * Paged response bean: a list of column records plus the current page length and total page count.
 * It is a Gson InstanceCreator that returns a new empty ArrayList for List<ColumnArray>, and it
 * defines value equality over all three fields.
 */
package cn.brivovia.gamemanagerhd.business.json.beans;

import com.google.gson.InstanceCreator;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

//请求返回字段
public class RespJson implements InstanceCreator<List<ColumnArray>>,Serializable{

    /**
     * Read only through getColumnArray; may be null, which equals and hashCode both handle.
     */
    private List<ColumnArray> column_ary;
	public int curPageLen;
	public int totalPage;
	
	public List<ColumnArray> getColumnArray(){
		return column_ary;
	}


    @Override
    public List<ColumnArray> createInstance(Type instanceType) {
        ArrayList<ColumnArray> list = new ArrayList<ColumnArray>();
        return list;
    }

    @Override
    public boolean equals(Object obj) {

        if(this == obj){
            return true;
        }
        if(obj == null || getClass() != obj.getClass()){
            return false;
        }

        RespJson other = (RespJson) obj;

        if(curPageLen != other.curPageLen){
            return false;
        }
        if(totalPage != other.totalPage){
            return false;
        }
        // Lists are equal when both are null or their equals agrees.
        if(column_ary != null ? !column_ary.equals(other.column_ary):other.column_ary != null){
            return false;
        }

        return true;
    }

    @Override
    public int hashCode(){

        int result = totalPage;

        // Example: totalPage 2 and curPageLen 10 give 31*(31*2+10) = 31*72 = 2232, and the list's
        // hash is then added; equal objects always get equal hashes because the same three fields
        // feed both methods.
        result = 31 *(31 * result + curPageLen);
        result = result + (column_ary !=null ? column_ary.hashCode():0);

        return result;
    }
}
