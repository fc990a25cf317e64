package garlaTix;

import java.util.HashMap;

/**
 * An activity of a role; an EVENT sends one with the message to distribute
 */
public class Action extends Message {
    
    private String name;
    private String message;
    String associatedRole;
    /**
     * Compared with the levels in a role's associatedroles. In the tests, level "1" reaches a role
     * stored at "1" and not one at "2".
     */
    String level;
    //role -> the list of roles that replace it when the activity happens
    private HashMap roleReassignMap = new HashMap();
    
    
    //Constructor
    public Action(String action_name, String role_name, String lvl)
    {
        name = action_name;
        associatedRole = role_name;
        level = lvl;
    }
    
    
    public String getName()
    {
        return name;
    }
    
    
    public String getMessage()
    {
        return message;
    }
    
    
    public void setMessage(String msg)
    {
        message = msg;
    }
    
    
    /**
     * Returns the map itself, so callers fill it in place.
     */
    public HashMap getRoleReassignMap()
    {
        return roleReassignMap;
    }
}
