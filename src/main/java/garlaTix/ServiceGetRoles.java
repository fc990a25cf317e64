/*
 * Answers a GET ROLES request by setting the server's current role list into the request, which
 * has to be a Data object, and sending that same object back.
 */
package garlaTix;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Provides service to get roles
 */
public class ServiceGetRoles {
    
    ObjectOutputStream outStrm = null;
    
    
    //Constructor
    public ServiceGetRoles(ObjectOutputStream out_strm_in)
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
    
    
    public void ProvideService(Message request)
    {
        Data data = (Data)request;
        // Any other fields the client set in the Data object go back as they were sent.
        data.setRoleList(GarlaTixServer.roleList);
        
        this.SendData(data);
    }
}
