package garlaTix;

import java.util.ArrayList;

/**
 * A request for the activity messages of a user's roles, and its reply
 */
public class ActionMessages extends Message {
    
    private ArrayList roleList;
    /**
     * Starts empty, so a reply with no messages for the user carries an empty list rather than
     * null.
     */
    private ArrayList messageList = new ArrayList();
    
    
    //Constructor
    public ActionMessages(String user_id, ArrayList role_list)
    {
        userID = user_id;
        roleList = role_list;
    }
    
    
    public ArrayList getRoleList()
    {
        return roleList;
    }
    
    
    public ArrayList getMessageList()
    {
        return messageList;
    }
}
