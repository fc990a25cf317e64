/*
 * Runs one client connection on its own thread: reads serialized Message requests in a loop, picks
 * a handler by the request's service type string and lets that handler write the reply to the
 * shared output stream. Handlers are created for each request and keep no state between requests;
 * what lasts is held in GarlaTixServer's static collections and the data files. The loop ends, and
 * the input stream is closed, when a read fails, which includes the client closing the connection.
 */
package garlaTix;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * A runnable thread for providing a specific service
 */
public class Service extends Thread {
    
    /**
     * Every handler writes to outStream, so replies go out in the same order as the requests.
     */
    ObjectInputStream inStream = null;
    ObjectOutputStream outStream = null;
    
    
    //Constructor
    public Service(Socket socket)
    {
        try
        {
            // The input stream is opened first, and its constructor blocks until the client's
            // stream header arrives, so the client has to create its output stream before it waits
            // for the server's header.
            inStream = new ObjectInputStream(socket.getInputStream());
            // Only classes in the garlaTix, java.lang and java.util packages are admitted; every
            // other class is rejected as each object is read.
            inStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                "garlaTix.*;java.lang.*;java.util.*;!*"));
            outStream = new ObjectOutputStream(socket.getOutputStream());
        }catch(IOException e){}
    }

    
    /**
     * The routing logic of the server
     */
    @Override
    public void run()
    {
        Message request;
        try
        {
            for(;;)
            {   
                // Blocks until the next request arrives; a class the filter rejects raises
                // InvalidClassException, an IOException, which ends the loop.
                request = (Message)inStream.readObject();
                String servctyp = request.getServiceType();
                System.out.println(servctyp + " service requested");
                
                // Types are matched exactly, and an unknown type gets no reply; LOGIN and CREATE
                // USER ACCOUNT requests have to be User objects for the casts to succeed.
                if(servctyp.equals("LOGIN"))
                    new ServiceLogin(outStream).ProvideService((User)request);
                
                else if(servctyp.equals("CREATE USER ACCOUNT"))
                    new ServiceCreateUserAccount(outStream).ProvideService((User)request);
                
                else if(servctyp.equals("GET DATA"))
                    new ServiceGetData(outStream).ProvideService(request);
                
                else if(servctyp.equals("UPDATE DATA"))
                    new ServiceUpdateData(outStream).ProvideService(request);
                
                else if(servctyp.equals("SEARCH"))
                    new ServiceSearch(outStream).ProvideService(request);
                
                else if(servctyp.equals("EVENT"))
                    new ServiceEvent(outStream).ProvideService(request);
                
                else if(servctyp.equals("GET MESSAGES"))
                    new ServiceGetMessages(outStream).ProvideService(request);
                
                else if(servctyp.equals("ADD ROLE"))
                    new ServiceAddRole(outStream).ProvideService(request);
                
                else if(servctyp.equals("MODIFY ROLE"))
                    new ServiceModifyRole(outStream).ProvideService(request);
                
                else if(servctyp.equals("ADD ACTIVITY"))
                    new ServiceAddActivity(outStream).ProvideService(request);
                
                else if(servctyp.equals("GET ROLES"))
                    new ServiceGetRoles(outStream).ProvideService(request);
                
                //forget what was written so the next reply carries the current state
                outStream.reset();
            }
        }
        catch(IOException e)
        {
            System.out.println("Service: " + e.getMessage());
        }
        catch(ClassNotFoundException f) {
            System.out.println("Service: " + f.getMessage());
        }
        finally
        {
            try { inStream.close(); } catch(IOException e) {}
        }
    }
}
