/*
 * Adds an activity record to Activity.data unless a record with the same name is already there,
 * then sends the request object back to the client. The existence check reads the whole file, and
 * the append then reopens it and continues the existing serialization stream through
 * GarlaTixServer.AppendStream. Only the file changes; no shared in-memory list is updated here.
 */
package garlaTix;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ServiceAddActivity {
    
    ObjectOutputStream outStrm = null;
    String FILE_NAME = "Activity.data";
    
    
    //Constructor
    public ServiceAddActivity(ObjectOutputStream out_strm)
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
     * The reply is always the request object itself: its result is set to FAILURE when nothing was
     * appended and is otherwise left as the client sent it.
     */
    public void ProvideService(Message activity)
    {
        if(!AddActivity(activity))
            activity.setResult("FAILURE");
        System.out.println("Service AddActivity: About to reply");
        Reply(activity);
        System.out.println("Service AddActivity: Replied");
    }
    
    
    private Boolean AddActivity(Message activity2append)
    {
        Boolean activity_appended = false;
        System.out.println("Server: About to append user");
        
        //check if an activity with the same name exist
        if(!ActivityExist(activity2append))
        {
            System.out.println("Server: About to append user file");
            activity_appended = AppendActivityFile(activity2append);
            System.out.println("Server: RAddActivity appended in " + FILE_NAME);
        }
        return activity_appended;
    }
    
    
    private Boolean AppendActivityFile(Message activity)
    {
        Boolean result = true;
        FileOutputStream foutstrm = null;
        try {
            // Append mode (true) keeps the earlier records; any IOException while opening or
            // writing makes the reply FAILURE.
            foutstrm = new FileOutputStream(FILE_NAME, true);
            ObjectOutputStream out = GarlaTixServer.AppendStream(foutstrm);
            out.writeObject(activity);
            foutstrm.close();
        } catch (FileNotFoundException ex) {
           result = false;
        } catch (IOException ioex) {
            result = false;
        } 
        return result;
    }
    
    
    /**
     * Returns true when any stored record has exactly the same name, and the first match ends the
     * scan; both the stored records and the request have to be Action objects for the casts to
     * succeed.
     */
    public Boolean ActivityExist(Message activity2append)
    {
        Boolean activity_exist = false;
        
        
        try (FileInputStream finstrm = new FileInputStream(FILE_NAME))
        {
            ObjectInputStream instrm = new ObjectInputStream(finstrm);
            
            for(Integer sz = finstrm.available(); sz > 0; sz = finstrm.available())
            {
                //find the activity
                Action an_activity = (Action)instrm.readObject();
                String actvt = an_activity.getName();
                if(actvt.equals(((Action)activity2append).getName()))//same activity name
                {    
                    activity_exist = true;
                    System.out.println("Server: Activity already exists");
                    break;
                }        
            }
            return activity_exist;
        }
        
        catch(FileNotFoundException ex)
        {
            
        } catch (IOException ioex) {
            //the file can't be read: append nothing to it
            activity_exist = true;
        } catch (ClassNotFoundException cnfex) {
            activity_exist = true;
        }
        // A missing file leaves the result false, so the first activity is appended, and the
        // append creates the file.
        return activity_exist;
    }
    
}
