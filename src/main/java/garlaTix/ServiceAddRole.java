/*
 * Adds a role record to Role.data when no stored role has the same name, and sends the request
 * back to the client, with FAILURE set when nothing was added. The check reads Role.data from its
 * start, and the append continues that same stream through GarlaTixServer.AppendStream. Only the
 * file is written; GarlaTixServer.roleList is left as it is, so the new role shows up there only
 * after ReadRoles next loads the file.
 */
package garlaTix;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ServiceAddRole {
    
    ObjectOutputStream outStrm = null;
    /**
     * This is the file GarlaTixServer reads into roleList at startup and seeds with a NO ROLE
     * record when it is missing.
     */
    String FILE_NAME = "Role.data";
    
    
    //Constructor
    public ServiceAddRole(ObjectOutputStream out_strm)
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
    
    
    public void ProvideService(Message role)
    {
        if(!AddRole(role))
            role.setResult("FAILURE");
        System.out.println("Service AddRole: About to reply");
        Reply(role);
        System.out.println("Service AddRole: Replied");
    }
    
    
    private Boolean AddRole(Message role2append)
    {
        Boolean role_appended = false;
        System.out.println("Server: About to append user");
        
        //check if a role with the same name exist
        if(!RoleExist(role2append))
        {
            System.out.println("Server: About to append user file");
            role_appended = AppendRoleFile(role2append);
            System.out.println("Server: Role appended in " + FILE_NAME);
        }
        return role_appended;
    }
    
    
    /**
     * Append mode keeps the existing roles; any IOException while opening or writing turns the
     * reply into FAILURE.
     */
    private Boolean AppendRoleFile(Message role)
    {
        Boolean result = true;
        FileOutputStream foutstrm = null;
        try {
            foutstrm = new FileOutputStream(FILE_NAME, true);
            ObjectOutputStream out = GarlaTixServer.AppendStream(foutstrm);
            out.writeObject(role);
            foutstrm.close();
        } catch (FileNotFoundException ex) {
           result = false;
        } catch (IOException ioex) {
            result = false;
        } 
        return result;
    }
    
    
    /**
     * Compares each stored role name with the request's name using exact equals, and stops at the
     * first match; the request has to be a Role for the cast to succeed.
     */
    public Boolean RoleExist(Message role2append)
    {
        Boolean role_exist = false;
        
        
        try (FileInputStream finstrm = new FileInputStream(FILE_NAME))
        {
            ObjectInputStream instrm = new ObjectInputStream(finstrm);
            
            for(Integer sz = finstrm.available(); sz > 0; sz = finstrm.available())
            {
                //find the role
                Role a_role = (Role)instrm.readObject();
                String role_name = a_role.getName();
                if(role_name.equals(((Role)role2append).getName()))//same role name
                {    
                    role_exist = true;
                    System.out.println("Server: Role already exists");
                    break;
                }        
            }
            return role_exist;
        }
    
        catch(FileNotFoundException ex)
        {
            
        } catch (IOException ioex) {
            //the file can't be read: append nothing to it
            role_exist = true;
        } catch (ClassNotFoundException cnfex) {
            role_exist = true;
        }
        // A missing file returns false, so the role is appended and the file is created by that
        // append.
        return role_exist;
    }
    
}
