/*
 * Handles an event raised by an activity. It finds the server's stored Action for the requested
 * role and activity name, stamps the message that was sent with the current time, and files the
 * message under each associated role whose level matches the activity. If the stored activity
 * carries role reassignments, the allocated roles of every user in GarlaTixServer.userList are
 * rewritten. The reply is the stored Action, or the request marked FAILURE when no such activity
 * exists. ServiceGetMessages later hands each filed message to each user once, using the stamp as
 * the message ID.
 */
package garlaTix;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ServiceEvent {
    
    ObjectOutputStream outStrm = null;
    
    
    //Constructor
    public ServiceEvent(ObjectOutputStream out_strm_in)
    {
        outStrm = out_strm_in;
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
    
    
    private void allocateMessageID(Action activity)
    {
        //allocate an id to the activity message and pre-append it 
        //the id is the date and time to the millisecond in the 21 characters that ServiceGetMessages reads
        DateFormat shortDf = new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS");
        // A new SimpleDateFormat for each call keeps concurrent Service threads from sharing one
        // instance, which that class does not support.
        String msg_id = shortDf.format (new Date());
        // The stored Action keeps the stamped text after this call; ProvideService sets a fresh
        // message before each event, so stamps do not pile up.
        activity.setMessage(msg_id + " " + activity.getMessage());
    }
    
    
    /**
     * Only roles named as the activity's associated role are searched; the message goes to each
     * role in that role's associatedroles map whose level string equals the activity's level, and
     * to the initiating role only if it lists itself.
     */
    private void addActivityMessage(Action activity)
    {
        allocateMessageID(activity);
        Iterator role_itrtr = GarlaTixServer.roleList.iterator();
        while(role_itrtr.hasNext()) {
            Role a_role = (Role)(role_itrtr.next());
            if(a_role.getName().equals(activity.associatedRole))
            {
                //this is the initiating role
                Set ass_rol_set = a_role.associatedroles.keySet();
                Iterator ass_rol_set_itrtr = ass_rol_set.iterator();
                while(ass_rol_set_itrtr.hasNext()) {
                    Role aso_role = (Role)ass_rol_set_itrtr.next();//associated roles of initiating role
                    String aso_role_lvl = (String) a_role.associatedroles.get(aso_role);
                    if(aso_role_lvl.equals(activity.level))
                    {
                        //associated role in activity  level
                        //find out if role already exist in activtMessages
                        ArrayList msg_lst = (ArrayList)GarlaTixServer.activtMessages.get(aso_role.getName());
                        if(msg_lst == null)
                            msg_lst = new ArrayList();
                        msg_lst.add(activity.getMessage());
                        // The put matters only when the list was just created; for an existing
                        // list it stores the same object again.
                        GarlaTixServer.activtMessages.put(aso_role.getName(), msg_lst);
                    }
                }
            }                
        }
    }
    
    
    /**
     * Keys are Roles matched by name, and values are lists of replacement Roles. Each user's list
     * is rebuilt once per key, with every same-named role replaced in place by the whole
     * replacement list, and the result feeds the next key, so later keys also see the roles added
     * by earlier ones. Example: roles [A, B] with {A: [C, D]} become [C, D, B]. Only the users
     * held in memory change.
     */
    private void roleReAssignment(HashMap rl_reasnmnt_map)
    {
        Iterator itrtr = GarlaTixServer.userList.iterator();
        while(itrtr.hasNext()){
            User a_user = (User)itrtr.next();
            ArrayList alloc_rols = a_user.GetAllocatedRoles();
            // Users with no allocated roles are skipped.
            if(alloc_rols != null)
            {
                Set rl_reasnmnt_set = rl_reasnmnt_map.keySet();
                Iterator set_itrtr = rl_reasnmnt_set.iterator();
                while(set_itrtr.hasNext()) {
                    Role a_role = (Role)set_itrtr.next();
                    ArrayList new_roles = new ArrayList();
                    Iterator rol_itrtr = alloc_rols.iterator();
                    while(rol_itrtr.hasNext())
                    {
                        Role rl = (Role)rol_itrtr.next();
                        if(a_role.getName().equals(rl.getName()))
                            new_roles.addAll((ArrayList)rl_reasnmnt_map.get(a_role));
                        else
                            new_roles.add(rl);
                    }
                    a_user.roleLst = new_roles;
                    alloc_rols = new_roles;
                }   
            }        
        }
    }
    
    
    /**
     * Returns the stored Action from the first role with that name that holds an activity of that
     * name, or null when there is none; both names are matched exactly.
     */
    private Action getActivityObject(String rolename, String activityname)
    {
        Iterator itrtr = GarlaTixServer.roleList.iterator();
        while(itrtr.hasNext())
        {      
            Role role = (Role)itrtr.next();
            if(role.getName().equals(rolename))
            {
                ArrayList actvtlst = role.getActivityList();
                Iterator act_itrtr = actvtlst.iterator();
                while(act_itrtr.hasNext())
                {
                    Action actvty = (Action)act_itrtr.next();
                    if(actvty.getName().equals(activityname))
                        return actvty;//activity object found!
                }
            }
        }
        return null;
    }
    
    
    
    public void ProvideService(Message data)
    {
        Action activt = (Action)data;
        //save local copy as the received object is replaced by the 'real' one
        String message = activt.getMessage();
        
        //find the actual activity 
        activt = getActivityObject(activt.associatedRole, activt.getName());
        // A missing activity is answered with the request itself marked FAILURE, and nothing is
        // filed or reassigned.
        if(activt == null)
        {
            data.setResult("FAILURE");
            this.Reply(data);
            return;
        }
        
        //set the message in the received activity data to the 'real' activity
        activt.setMessage(message);
        
        //distribute the message to the associated roles
        addActivityMessage(activt);
        
        // The reassignment map is taken from the stored activity, not from the request, so any map
        // the client sent is ignored.
        HashMap rl_reasnmnt_map = activt.getRoleReassignMap();
        if(!rl_reasnmnt_map.isEmpty())
            roleReAssignment(rl_reasnmnt_map);
        
        
        // The reply is the stored Action, so the client sees its message with the time stamp
        // prefixed.
        this.Reply(activt);
    }
}
