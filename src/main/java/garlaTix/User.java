package garlaTix;

import java.util.ArrayList;

/**
 * A user account and the roles allocated to it
 */
public class User extends Message {
    
    private String password;
    /**
     * Returned as is by GetAllocatedRoles. An EVENT can replace or remove roles held here, as the
     * tests show.
     */
    ArrayList roleLst = new ArrayList();
    
    
    //Constructor
    public User(String user_id, String passwd)
    {
        userID = user_id;
        password = passwd;
    }
    
    
    public String getUserPassword()
    {
        return password;
    }
    
    
    public ArrayList GetAllocatedRoles()
    {
        return roleLst;
    }
}
