/*
 * Loads the user and role records from serialized data files into shared static lists, then
 * listens on a TCP port read from garlaTixServer.properties and hands each accepted connection to
 * its own Service thread. InitializeServer has to run before any connection is served, because the
 * Service handlers read and change userList, roleList, activtMessages and delivered_messages
 * through these static fields. A missing data file is created with one seed record and then read
 * back. AppendStream is used by the handler classes to append further records to the same files.
 */
package garlaTix;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * The Server responsible for data storage and global processing across clients
 */
public class GarlaTixServer {
    /**
     * The data files and the properties file are opened by relative name, so they are found in the
     * process's working directory.
     */
    private static String USERS_FILENAME = "User.data";
    private static String ROLES_FILENAME = "Role.data";
    /**
     * The records read at startup are shared by every Service thread; the account handler adds
     * users to userList and the event handler rewrites the users' roles in memory.
     */
    public static ArrayList userList, roleList;
    /**
     * activtMessages maps a role name to the list of time-stamped message strings filed for it,
     * and delivered_messages maps a 21-character message stamp to the list of user IDs already
     * given that message; InitializeServer creates both empty.
     */
    public static HashMap activtMessages, delivered_messages;
    private static String adminPassword = new String("");
    
    
    public static void main(String[] args)
    {
        // Data is loaded before the socket opens; a file that can't be read only prints a warning,
        // and the server still starts.
        InitializeServer();
        
        System.out.println("Server is about to start!");
	ServerSocket serverSocket = StartServer();
	// A null socket means the port could not be read or bound, so the process ends with status 1.
	if(serverSocket != null)
            ServeConnectionRequests(serverSocket);
        else
            System.exit(1);
        
    }
    
    
    private static ServerSocket StartServer()
    {
        ServerSocket serverSocket = null;
        try
        {
            Properties prop = new Properties();
            FileInputStream fins = new FileInputStream("garlaTixServer.properties");
            prop.load(fins);
            String port = prop.getProperty("PORT");
            fins.close();
            Integer port_int = Integer.valueOf(port);
            
            System.out.println("PORT = " + port);
            // An IOException here, such as the port being in use, is printed and null is returned
            // to main.
            serverSocket = new ServerSocket(port_int.intValue());
        }
        catch(IOException e) {
            System.err.println(e.getMessage());
        }
	return serverSocket;
    }
    
    
    private static void ServeConnectionRequests(ServerSocket serverSocket)
    {
        // Runs for the life of the process: each accepted socket gets its own Service thread, so
        // clients are served concurrently, and a failing accept ends the whole process with status
        // 1.
        for (;;)
        {
            try 
            {
                System.out.println("waiting for connection request");
		Socket serviceSocket = serverSocket.accept();
                System.out.println("Connection Accepted");
		Service service = new Service(serviceSocket);
		service.start();
            }
            catch(IOException e) 
            {
            System.err.println(e.getMessage());
            System.exit(1);
            }
        }
    }
    
    
    /**
     * Rebuilds userList from scratch and returns false only when reading or a class lookup fails;
     * when the file is missing it is created and read again, and this call still returns true.
     */
    private static Boolean ReadUsers()
    {
        Boolean result = true;
        userList = new ArrayList();
        
        try
        {
            try (FileInputStream finstrm = new FileInputStream(USERS_FILENAME)) {
                ObjectInputStream instrm = new ObjectInputStream(finstrm);
                // Reads User objects while the file stream reports unread bytes, so the loop stops
                // at the end of the file rather than on an EOFException.
                for(Integer sz = finstrm.available(); sz > 0; sz = finstrm.available())
                { 
                    User a_user = (User)instrm.readObject();
                    userList.add(a_user);
                }
            }
        }
        catch(FileNotFoundException fnfex)
        {
            //the file is missing: create it with the admin account
            CreateUserFile("Admin", getAdminPassword());
            ReadUsers();
        }
        catch(IOException | ClassNotFoundException ioex)
        {
            result = false;
        }
        
        return result;
    }
    
    
    /**
     * Works like ReadUsers on Role.data; a missing file is seeded with a single role named NO ROLE
     * before it is read back.
     */
    private static Boolean ReadRoles()
    {
        Boolean result = true;
        roleList = new ArrayList();
        
        try
        {
            try (FileInputStream finstrm = new FileInputStream(ROLES_FILENAME)) {
                ObjectInputStream instrm = new ObjectInputStream(finstrm);
                for(Integer sz = finstrm.available(); sz > 0; sz = finstrm.available())
                { 
                    Role a_role = (Role)instrm.readObject();
                    roleList.add(a_role);
                }
            }
        }
        catch(FileNotFoundException fnfex)
        {
            CreateRoleFile("NO ROLE", "Role Withdrawn");
            ReadRoles();
        }
        catch(IOException | ClassNotFoundException ioex)
        {
            result = false;
        }
        
        return result;
    }
    
    
    /**
     * Sets all four shared collections, so it has to run before serving; calling it again replaces
     * them and drops every filed message and delivery record.
     */
    public static void InitializeServer()
    {
        //read the roles even when the users can't be read
        if(!ReadUsers() | !ReadRoles())
            System.out.println("Unable to read data files");
        activtMessages = new HashMap();
        delivered_messages = new HashMap();
    }
    
    
    private static Boolean WriteUsers()
    {
        Boolean result = true;
        userList = new ArrayList();
        
        try
        {
            try (FileInputStream finstrm = new FileInputStream(USERS_FILENAME)) {
                ObjectInputStream instrm = new ObjectInputStream(finstrm);
                for(Integer sz = finstrm.available(); sz > 0; sz = finstrm.available())
                { 
                    User a_user = (User)instrm.readObject();
                    userList.add(a_user);
                }
            }
        }
        catch(IOException | ClassNotFoundException ioex)
        {
            result = false;
        }    
        
        return result;
    }
    
    
    private static Boolean WriteRoles()
    {
        Boolean result = true;
        roleList = new ArrayList();
        
        try
        {
            try (FileInputStream finstrm = new FileInputStream(ROLES_FILENAME)) {
                ObjectInputStream instrm = new ObjectInputStream(finstrm);
                for(Integer sz = finstrm.available(); sz > 0; sz = finstrm.available())
                { 
                    Role a_role = (Role)instrm.readObject();
                    roleList.add(a_role);
                }
            }
        }
        catch(FileNotFoundException fnfex)
        {
            CreateRoleFile("NO ROLE", "Role Withdrawn");
        }
        catch(IOException | ClassNotFoundException ioex)
        {
            result = false;
        }    
        
        return result;
    }
    
    
    /**
     * Reads ADMIN_PASSWORD from the same properties file as StartServer; the value is null when
     * the key is absent, and a file that can't be read ends the process with status 0.
     */
    private static String getAdminPassword()
    {
        String admin_password = new String();
        try {
            Properties prop = new Properties();
            FileInputStream fins = new FileInputStream("garlaTixServer.properties");
            prop.load(fins);
            admin_password = prop.getProperty("ADMIN_PASSWORD");
            fins.close();
        } catch(IOException e)
        { 
            System.err.println(e.getMessage());
            System.exit(0);
        }
        return admin_password;
    }
    
    
    /**
     * Opens with append set to false, so any existing user file is replaced by a new stream
     * holding exactly one User; a write failure ends the process with status 0.
     */
    public static void CreateUserFile(String adminstr, String passwdstr)
    {
        User usr  = new User(adminstr, passwdstr);
        try {
            FileOutputStream foutstrm = new FileOutputStream(USERS_FILENAME, false);
            ObjectOutputStream out = new ObjectOutputStream(foutstrm);
            out.writeObject(usr);
            out.flush();
            out.close();
        } catch(IOException ioex)
        {
            System.out.println(ioex.getMessage());
            System.exit(0);
        } 
    }
    
    
    //a stream for appending a record to a data file: where the file already holds
    //records, a reset stands in place of a second stream header so it stays one stream
    public static ObjectOutputStream AppendStream(FileOutputStream foutstrm) throws IOException
    {
        // An empty file still needs the normal stream header, which every reader of these files
        // expects at the very start.
        if(foutstrm.getChannel().size() == 0)
            return new ObjectOutputStream(foutstrm);
        return new ObjectOutputStream(foutstrm) {
            @Override
            protected void writeStreamHeader() throws IOException
            {
                reset();
            }
        };
    }
    
    
    /**
     * Like CreateUserFile, this truncates Role.data to a single Role record, and a failure ends
     * the process.
     */
    public static void CreateRoleFile(String name, String descn)
    {
        Role role  = new Role(name, descn);
        try {
            FileOutputStream foutstrm = new FileOutputStream(ROLES_FILENAME, false);
            ObjectOutputStream out = new ObjectOutputStream(foutstrm);
            out.writeObject(role);
            out.flush();
            out.close();
        } catch(IOException ioex)
        {
            System.out.println(ioex.getMessage());
            System.exit(0);
        } 
    }
}
