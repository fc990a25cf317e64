/*
 * Carries the server's full user list and role list in one serializable message: the reply to a
 * data request, and the replacement a client sends back.
 */
package garlaTix;

import java.util.ArrayList;

/**
 * The users and roles of the server
 */
public class Data extends Message {
    
    ArrayList userList = new ArrayList();
    ArrayList roleList = new ArrayList();
    
    
    public ArrayList getUserList()
    {
        return userList;
    }
    
    
    public void setUserList(ArrayList user_list)
    {
        userList = user_list;
    }
    
    
    public ArrayList getRoleList()
    {
        return roleList;
    }
    
    
    public void setRoleList(ArrayList role_list)
    {
        roleList = role_list;
    }
}
