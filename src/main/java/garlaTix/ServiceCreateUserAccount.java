/*
 * Creates a user account by appending the request's User to User.data and to
 * GarlaTixServer.userList, unless an account with the same user ID is already in the file. The
 * request object is sent back as the reply, marked FAILURE when the account was not added. The
 * duplicate check reads the file, not the in-memory list.
 */
package garlaTix;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Provides service to create a user account
 */
public class ServiceCreateUserAccount {
    
    ObjectOutputStream outStrm = null;
    
    
    //Constructor
    public ServiceCreateUserAccount(ObjectOutputStream out_strm)
    {
        outStrm = out_strm;
    }
    
    
    private void Reply(Object response)
    {
        try
        {
            outStrm.writeObject(response);
            outStrm.flush();
        }
        catch(IOException e)
        {
            System.out.println(e.getMessage());
        }
    }
    
    
    /**
     * On success the result is left as the client set it; only a failure is written into it.
     */
    public void ProvideService(Message user)
    {
        if(!AddUser(user))
            user.setResult("FAILURE");
        System.out.println("ServiceAddUser: About to reply");
        Reply(user);
        System.out.println("ServiceAddUser: Replied");
    }
    
    
    private Boolean AddUser(Message user2append)
    {
        Boolean user_appended = false;
        System.out.println("Server: About to append user");
        
        //check if the user account already exists in the file
        if(!UserExist(user2append))
        {
            System.out.println("Server: About to append user file");
            user_appended = AppendUserFile(user2append);
            System.out.println("Server: appended user file");
            
        }
        
        return user_appended;
        
    }
     
    
    private Boolean AppendUserFile(Message user)
    {
        Boolean result = true;
        FileOutputStream foutstrm = null;
        try {
            System.out.println("About to append User.data file");
            // This literal name is the same file GarlaTixServer reads users from; append mode
            // keeps the earlier records, and AppendStream continues the existing stream.
            foutstrm = new FileOutputStream("User.data", true);
            ObjectOutputStream out = GarlaTixServer.AppendStream(foutstrm);
            out.writeObject(user);
            foutstrm.close();
            System.out.println("Appended User.data file");
            // The list is changed only after the write returns, so a write that throws leaves
            // userList unchanged; the object added is the request itself.
            GarlaTixServer.userList.add(user);
        } catch (FileNotFoundException ex) {
           result = false;
        } catch (IOException ioex) {
            result = false;
        } 
        return result;
    }
    
    
    /**
     * Scans User.data from the start and stops at the first stored user whose ID exactly equals
     * the request's; a missing file gives false, so an account can still be created.
     */
    public Boolean UserExist(Message user2append)
    {
        Boolean user_exist = false;
        
        
        try (FileInputStream finstrm = new FileInputStream("User.data"))
        {
            ObjectInputStream instrm = new ObjectInputStream(finstrm);
            
            for(Integer sz = finstrm.available(); sz > 0; sz = finstrm.available())
            {
                //find the user account
                User a_user = (User)instrm.readObject();
                String usrid = a_user.getUserID();
                if(usrid.equals(user2append.getUserID()))//same user ID
                {
                    user_exist = true;
                    break;
                }        
            }
            return user_exist;
        }
    
        catch(FileNotFoundException ex)
        {
            
        } catch (IOException ioex) {
            //the file can't be read: append nothing to it
            user_exist = true;
        } catch (ClassNotFoundException cnfex) {
            // A record whose class can't be loaded is handled like an unreadable file, so the
            // append is refused.
            user_exist = true;
        }
        return user_exist;
    }
}
