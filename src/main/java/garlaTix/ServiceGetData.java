/*
 * Answers a GET DATA request with a new Data object that holds the server's current user and role
 * lists, ignoring what the request contains.
 */
package garlaTix;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Provides service to get users and roles
 */
public class ServiceGetData {
    
    ObjectOutputStream outStrm = null;
    
    
    //Constructor
    public ServiceGetData(ObjectOutputStream out_strm_in)
    {
        outStrm = out_strm_in;
    }
    
    
    private void SendData(Message data)
    {
        try
        {
            outStrm.writeObject(data);
            outStrm.flush();
        }
        catch(IOException e)
        {
            System.out.println(e.getMessage());
        }
    }
    
    
    public void ProvideService(Message data)
    {
        Data dta = new Data();
        // These are the shared lists themselves, serialized as they stand at the moment of
        // writing.
        dta.setUserList(GarlaTixServer.userList);
        dta.setRoleList(GarlaTixServer.roleList);
        
        this.SendData(dta);
    }
}
