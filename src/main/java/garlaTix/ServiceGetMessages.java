/*
 * Collects, for the requesting user, each message filed under any of the request's roles that the
 * user has not been given before. The message text, without its time stamp, is appended to the
 * request's message list, and the request is sent back marked SUCCESS. Deliveries are recorded per
 * user in GarlaTixServer.delivered_messages, keyed by the stamp, so each message reaches a given
 * user at most once, even when several of that user's roles received it.
 */
package garlaTix;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Provides services to get messages
 */
public class ServiceGetMessages {
    
    ObjectOutputStream outStrm = null;
    
    
    //Constructor
    public ServiceGetMessages(ObjectOutputStream out_strm_in)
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
    
    
    //the message id is the date-time prefix allocated when the message was created
    private String getMessageID(String msg)
    {
        // Every message filed by ServiceEvent starts with the 21-character stamp, so this
        // substring is that stamp.
        return msg.substring(0,21);
    }
    
    
    private ArrayList messagesNotYetSent(String usrid, ArrayList role_msgs)
    {
        ArrayList new_msgs_lst = new ArrayList();
        
        Iterator itrtr = role_msgs.iterator();
        while(itrtr.hasNext())
        {    
            String msg = (String)itrtr.next();
            String id = getMessageID(msg);
            //the users the message was given to
            ArrayList uids = (ArrayList)GarlaTixServer.delivered_messages.get(id);
            // The first request for a message creates its empty delivery list.
            if(uids == null)
                GarlaTixServer.delivered_messages.put(id, uids = new ArrayList());
            
            if(!uids.contains(usrid))
            {
                uids.add(usrid);
                // Skipping the stamp and the space after it, 21 + 1 = 22 characters, leaves the
                // text the sender wrote.
                new_msgs_lst.add(msg.substring(id.length() + 1));
            }
        }
        return new_msgs_lst;
    }
    
    
    
    public void ProvideService(Message data)
    {
        ActionMessages dta = (ActionMessages)data;
        ArrayList role_list = dta.getRoleList();
        ArrayList msge_list = dta.getMessageList();
        
        Iterator itrtr = role_list.iterator();
        while(itrtr.hasNext())
        {
            Role a_role = (Role)itrtr.next();
            
            ArrayList role_msgs = (ArrayList)GarlaTixServer.activtMessages.get(a_role.getName());
            if(role_msgs != null)
            {
                role_msgs = this.messagesNotYetSent(dta.getUserID(), role_msgs);
                // The messages are added to the list the client sent, so any entries already in it
                // stay first.
                msge_list.addAll(role_msgs);
            }
        }
        
        dta.setResult("SUCCESS");
        
        this.SendData(dta);
    }
}
