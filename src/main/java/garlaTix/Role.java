package garlaTix;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A role, the roles associated with it and its activities
 */
public class Role extends Message {
    
    private String name;
    private String description;
    //associated role -> level of the activities whose messages it receives
    HashMap associatedroles = new HashMap();
    /**
     * Starts empty. getActivityList returns this list itself, so activities are added to it in
     * place.
     */
    private ArrayList activityList = new ArrayList();
    
    
    //Constructor
    public Role(String role_name, String descn)
    {
        name = role_name;
        description = descn;
    }
    
    
    public String getName()
    {
        return name;
    }
    
    
    public ArrayList getActivityList()
    {
        return activityList;
    }
}
