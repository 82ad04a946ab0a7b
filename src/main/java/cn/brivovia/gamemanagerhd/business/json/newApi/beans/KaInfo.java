/*
 * Serializable record with no methods, tied to a gameId. Its start and end fields are longs whose
 * unit this class does not fix, counts such as assignedCount and totalCount are ints, and body and
 * howToUse are free text.
 */
package cn.brivovia.gamemanagerhd.business.json.newApi.beans;

import java.io.Serializable;

public class KaInfo implements Serializable {
    public long gameId;

    public String name;

    public String icon;

    public long getStarttime;
    
    public long getEndtime;
    
    public boolean ad;

    public long exchangeStarttime;

    public long exchangeEndtime;

    public long sceneId;

    public int categoryId;

    public long issueStarttime;

    public long bookStarttime;

    public String property;

    public int issueForm;

    public String issueControl;

    public int assignedCount;

    public int totalCount;

    public int bookCount;

    public int taoCount;

    public int sole;

    public String body;

    public String howToUse;
    
    public int status;
}
