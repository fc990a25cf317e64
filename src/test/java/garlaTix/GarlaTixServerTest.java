/*
 * Drives one GarlaTixServer, started once in a daemon thread on a free port, through socket
 * clients. Each client writes Message requests tagged with a service type and reads back one
 * Message reply. Startup writes the properties file and deletes the three data files, so every run
 * starts from the server's own defaults. All tests share that server and its files, so each test
 * uses its own names or tag suffixes. Helpers write data files as two separate object streams and
 * restore the saved bytes afterwards. Some tests call InitializeServer directly to make the server
 * reload its files.
 */
package garlaTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job the way a client does it: a started GarlaTixServer and a socket client writing
 * Message objects. Surefire runs this in target/test-run, where the server keeps its files.
 */
public class GarlaTixServerTest {

    /**
     * Port of the single shared server, set in startServer before any Client connects.
     */
    static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the operating system pick a free port, and the socket is closed at once so
        // the server can bind that same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Written before the server thread starts, so main finds this port and the admin password
        // that the login test uses.
        Files.writeString(Path.of("garlaTixServer.properties"), "PORT=" + port + "\nADMIN_PASSWORD=test-secret\n");
        // Removing leftover data files keeps accounts and roles from an earlier run out of this
        // one.
        for (String file : List.of("User.data", "Role.data", "Activity.data"))
            Files.deleteIfExists(Path.of(file));
        Thread server = new Thread(() -> GarlaTixServer.main(new String[0]));
        // A daemon thread lets the JVM exit after the tests even though main keeps serving.
        server.setDaemon(true);
        server.start();
    }

    /** One connection to the server, kept for several requests */
    static class Client implements AutoCloseable {
        Socket socket;
        ObjectOutputStream out;
        ObjectInputStream in;

        Client() throws Exception {
            // Retries because the server thread may not be listening yet: up to 101 attempts 100
            // ms apart, about 10 s in all, and the 101st refusal is rethrown.
            for (int tries = 0; socket == null; tries++) {
                try {
                    socket = new Socket("localhost", port);
                } catch (ConnectException e) {
                    if (tries == 100)
                        throw e;
                    Thread.sleep(100);
                }
            }
            // A 10 s read timeout makes a test fail instead of hanging when no reply comes.
            socket.setSoTimeout(10000);
            // The output stream is created and flushed before the input stream because each
            // ObjectInputStream constructor blocks until it reads the peer's stream header;
            // opening input first on both ends would deadlock.
            out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            in = new ObjectInputStream(socket.getInputStream());
        }

        Message send(String serviceType, Message request) throws Exception {
            // The service type travels inside the request; exactly one reply object is read back.
            request.setServiceType(serviceType);
            out.writeObject(request);
            out.flush();
            // reset clears the stream's table of already-written objects, so an object sent again
            // is serialized in its current state rather than as a back-reference to its first one.
            out.reset();
            return (Message) in.readObject();
        }

        public void close() throws IOException {
            socket.close();
        }
    }

    /**
     * Role does not override equals, so assertions compare roles through their names, kept in list
     * order.
     */
    static List<String> names(List roles) {
        List<String> names = new ArrayList<>();
        for (Object role : roles)
            names.add(((Role) role).getName());
        return names;
    }

    /** Each record in a stream of its own, as appends wrote data files before */
    static byte[] twoStreams(Object first, Object second) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (Object record : List.of(first, second)) {
            // Each pass writes a fresh stream header before its record, so one ObjectInputStream
            // reading these bytes meets a second header where it expects the next object.
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(record);
            out.flush();
        }
        return bytes.toByteArray();
    }

    /** Sends the request while the file holds first and the request in two streams; puts the file back after */
    static Message sendOverTwoStreams(Client client, String serviceType, String file, Message first, Message request)
            throws Exception {
        Path path = Path.of(file);
        // The bytes are saved first and written back in finally, so later tests see the file
        // unchanged even if the send throws.
        byte[] saved = Files.readAllBytes(path);
        // The request itself is the second record, so it shows up as existing only to a reader
        // that gets past the second stream header.
        Files.write(path, twoStreams(first, request));
        try {
            return client.send(serviceType, request);
        } finally {
            Files.write(path, saved);
        }
    }

    /**
     * Linear search by user ID; returns null when no user matches, which some tests assert.
     */
    static User user(Data data, String userID) {
        for (Object user : data.getUserList())
            if (((User) user).getUserID().equals(userID))
                return (User) user;
        return null;
    }

    /**
     * Saves the roles Clerk, Manager and Auditor (each name ends with the tag) and a user "user" + tag
     * holding Clerk and Auditor. Clerk's activity "Approve" at level "1" reaches Manager (level "1")
     * and not Auditor (level "2"); it replaces Clerk by Manager and withdraws Auditor.
     */
    static void saveApprovalRoles(Client client, String tag) throws Exception {
        Role clerk = new Role("Clerk" + tag, ""), manager = new Role("Manager" + tag, ""), auditor = new Role("Auditor" + tag, "");
        clerk.associatedroles.put(manager, "1");
        clerk.associatedroles.put(auditor, "2");
        Action approve = new Action("Approve", clerk.getName(), "1");
        approve.getRoleReassignMap().put(clerk, new ArrayList(List.of(manager)));
        approve.getRoleReassignMap().put(auditor, new ArrayList());
        clerk.getActivityList().add(approve);
        User user = new User("user" + tag, "pw");
        // The user holds the same Role instances as the role list, and one writeObject of Data
        // keeps such shared references as shared objects.
        user.roleLst.addAll(List.of(clerk, auditor));
        // Reads the current data and sends it all back with the additions, because UPDATE DATA
        // replaces the server's users and roles wholesale.
        Data data = (Data) client.send("GET DATA", new Message());
        data.getUserList().add(user);
        data.getRoleList().addAll(List.of(clerk, manager, auditor));
        client.send("UPDATE DATA", data);
    }

    static Action approve(Client client, String tag, String message) throws Exception {
        // The server matches the event by its role name and level; the returned Action carries the
        // message as distributed.
        Action event = new Action("Approve", "Clerk" + tag, "1");
        event.setMessage(message);
        return (Action) client.send("EVENT", event);
    }

    @Test
    public void loginChecksTheAdminPasswordAndTheAccounts() throws Exception {
        try (Client client = new Client()) {
            // Admin must match the password written to the properties file and not some other
            // password.
            assertNotEquals("FAILURE", client.send("LOGIN", new User("Admin", "test-secret")).getResult());
            assertEquals("FAILURE", client.send("LOGIN", new User("Admin", "admin")).getResult());
            client.send("CREATE USER ACCOUNT", new User("ann", "pw1"));
            // Any non-null result other than FAILURE counts as a successful login.
            String session = client.send("LOGIN", new User("ann", "pw1")).getResult();
            assertNotNull(session);
            assertNotEquals("FAILURE", session);
            assertEquals("FAILURE", client.send("LOGIN", new User("ann", "pw2")).getResult());
            // An empty user ID fails even with a correct password.
            assertEquals("FAILURE", client.send("LOGIN", new User("", "pw1")).getResult());
        }
    }

    @Test
    public void createUserAccountRefusesAnExistingID() throws Exception {
        try (Client client = new Client()) {
            client.send("CREATE USER ACCOUNT", new User("ben", "pw"));
            // A successful creation leaves the result null; only a refusal sets FAILURE.
            assertNull(client.send("CREATE USER ACCOUNT", new User("cid", "pw")).getResult());
            assertEquals("FAILURE", client.send("CREATE USER ACCOUNT", new User("cid", "other")).getResult());
            // User.data holds Admin and dan in separate streams, and dan must still count as
            // existing.
            assertEquals("FAILURE", sendOverTwoStreams(client, "CREATE USER ACCOUNT", "User.data",
                    new User("Admin", "pw"), new User("dan", "pw")).getResult());
        }
    }

    @Test
    public void startReadsBackSavedAndAppendedAccounts() throws Exception {
        try (Client client = new Client()) {
            Data data = (Data) client.send("GET DATA", new Message());
            data.getUserList().add(new User("gus", "pw"));
            data.getRoleList().add(new Role("Desk", "front desk"));
            client.send("UPDATE DATA", data);
            client.send("CREATE USER ACCOUNT", new User("hal", "pw"));
        }
        // Reloading checks that accounts saved through UPDATE DATA and through CREATE USER ACCOUNT
        // both survive, along with the admin login.
        GarlaTixServer.InitializeServer();
        try (Client client = new Client()) {
            assertNotEquals("FAILURE", client.send("LOGIN", new User("gus", "pw")).getResult());
            assertNotEquals("FAILURE", client.send("LOGIN", new User("hal", "pw")).getResult());
            assertNotEquals("FAILURE", client.send("LOGIN", new User("Admin", "test-secret")).getResult());
            assertTrue(names(((Data) client.send("GET DATA", new Message())).getRoleList()).contains("Desk"));
        }
    }

    @Test
    public void startKeepsFilesItCannotReadWholeAndReadsACreatedRoleFile() throws Exception {
        Path users = Path.of("User.data"), roles = Path.of("Role.data");
        byte[] savedUsers = Files.readAllBytes(users), savedRoles = Files.readAllBytes(roles);
        // Two-stream files, with the first and second record in separate streams.
        byte[] splitUsers = twoStreams(new User("Admin", "pw"), new User("ivy", "pw"));
        byte[] splitRoles = twoStreams(new Role("Pit", ""), new Role("Row", ""));
        try {
            Files.write(users, splitUsers);
            Files.write(roles, splitRoles);
            GarlaTixServer.InitializeServer();
            // A reload must leave such files byte for byte as they were.
            assertArrayEquals(splitUsers, Files.readAllBytes(users));
            assertArrayEquals(splitRoles, Files.readAllBytes(roles));
            // Only the record in the first stream of the role file is read back, so the role list
            // holds Pit alone.
            assertEquals(List.of("Pit"), names(GarlaTixServer.roleList));
            Files.delete(roles);
            GarlaTixServer.InitializeServer();
            // Without a role file, a reload yields the single role NO ROLE.
            assertEquals(List.of("NO ROLE"), names(GarlaTixServer.roleList));
        } finally {
            // Restores both files and reloads, so later tests meet the server's earlier state.
            Files.write(users, savedUsers);
            Files.write(roles, savedRoles);
            GarlaTixServer.InitializeServer();
        }
    }

    @Test
    public void getDataListsTheUsersAndOutlivesAClientThatIsGone() throws Exception {
        try (Client client = new Client()) {
            assertNotNull(user((Data) client.send("GET DATA", new Message()), "Admin"));
        }
        // the reply to a client that has reset its connection fails, and the server process goes on
        try (ServerSocket listener = new ServerSocket(0);
                Socket gone = new Socket("localhost", listener.getLocalPort());
                Socket served = listener.accept()) {
            ObjectOutputStream out = new ObjectOutputStream(served.getOutputStream());
            // Linger on with timeout 0 makes close send a reset instead of a normal close, so the
            // served end then fails on reads and writes.
            gone.setSoLinger(true, 0);
            gone.close();
            // Confirms the reset has arrived before the reply is attempted.
            assertThrows(SocketException.class, () -> served.getInputStream().read());
            // The reply goes to a dead connection; the test passes only if ProvideService lets no
            // exception escape.
            new ServiceGetData(out).ProvideService(new Message());
        }
    }

    @Test
    public void updateDataReplacesUsersAndRoles() throws Exception {
        try (Client client = new Client()) {
            Data data = (Data) client.send("GET DATA", new Message());
            data.getUserList().add(new User("fay", "pw"));
            // The replacement list means that after the update exactly these three roles exist, in
            // this order.
            data.setRoleList(new ArrayList(List.of(new Role("Box", ""), new Role("Bar", ""), new Role("Gate", ""))));
            assertNull(client.send("UPDATE DATA", data).getResult());
            Data now = (Data) client.send("GET DATA", new Message());
            assertEquals(List.of("Box", "Bar", "Gate"), names(now.getRoleList()));
            assertNotNull(user(now, "fay"));
        }
    }

    @Test
    public void eventSendsTheMessageToAssociatedRolesAndReassignsRoles() throws Exception {
        try (Client client = new Client()) {
            saveApprovalRoles(client, "E");
            Action reply = approve(client, "E", "Doors open");
            // The reply's message ends with the sent text after a space, with server-added text in
            // front.
            assertTrue(reply.getMessage().endsWith(" Doors open"));
            // activtMessages is keyed by role name and must hold that reply message once for
            // ManagerE.
            assertEquals(List.of(reply.getMessage()), GarlaTixServer.activtMessages.get("ManagerE"));
            assertNull(GarlaTixServer.activtMessages.get("AuditorE"));
            User user = user((Data) client.send("GET DATA", new Message()), "userE");
            // After the event the user holds ManagerE alone, since Clerk was replaced and Auditor
            // withdrawn.
            assertEquals(List.of("ManagerE"), names(user.GetAllocatedRoles()));
        }
    }

    @Test
    public void getMessagesGivesEachMessageOnceToEachUser() throws Exception {
        try (Client client = new Client()) {
            saveApprovalRoles(client, "M");
            approve(client, "M", "Ticket 42 approved");
            // Messages are found through the role names in the request and handed out according to
            // the user ID.
            ArrayList roles = new ArrayList(List.of(new Role("ManagerM", "")));
            ActionMessages reply = (ActionMessages) client.send("GET MESSAGES", new ActionMessages("userM", roles));
            assertEquals("SUCCESS", reply.getResult());
            // Comes back exactly as sent, without the text the EVENT reply adds in front.
            assertEquals(List.of("Ticket 42 approved"), reply.getMessageList());
            // The same user gets nothing the second time, while another user ID still gets the
            // message once.
            reply = (ActionMessages) client.send("GET MESSAGES", new ActionMessages("userM", roles));
            assertEquals(List.of(), reply.getMessageList());
            reply = (ActionMessages) client.send("GET MESSAGES", new ActionMessages("otherM", roles));
            assertEquals(List.of("Ticket 42 approved"), reply.getMessageList());
            reply = (ActionMessages) client.send("GET MESSAGES", new ActionMessages("userM", roles));
            assertEquals(List.of(), reply.getMessageList());
        }
    }

    @Test
    public void addRoleStoresANewNameAndRefusesARepeat() throws Exception {
        try (Client client = new Client()) {
            // Success leaves the result null; a repeated role name gives FAILURE whatever the
            // description.
            assertNull(client.send("ADD ROLE", new Role("Stage", "")).getResult());
            assertEquals("FAILURE", client.send("ADD ROLE", new Role("Stage", "other")).getResult());
        }
    }

    @Test
    public void modifyRoleStoresANewNameAndRefusesARepeat() throws Exception {
        try (Client client = new Client()) {
            assertNull(client.send("MODIFY ROLE", new Role("Usher", "")).getResult());
            assertEquals("FAILURE", client.send("MODIFY ROLE", new Role("Usher", "other")).getResult());
            // Role.data holds Pit and Row in separate streams, and Row must still count as
            // existing.
            assertEquals("FAILURE", sendOverTwoStreams(client, "MODIFY ROLE", "Role.data",
                    new Role("Pit", ""), new Role("Row", "")).getResult());
        }
    }

    @Test
    public void addActivityStoresANewNameAndRefusesARepeat() throws Exception {
        try (Client client = new Client()) {
            client.send("ADD ACTIVITY", new Action("Sell", "Desk", "1"));
            assertNull(client.send("ADD ACTIVITY", new Action("Refund", "Desk", "1")).getResult());
            // Refund is refused even for another role and level, so activity names are matched
            // alone.
            assertEquals("FAILURE", client.send("ADD ACTIVITY", new Action("Refund", "Box", "2")).getResult());
        }
    }

    @Test
    public void getRolesRepliesTheServersRoles() throws Exception {
        try (Client client = new Client()) {
            Data data = (Data) client.send("GET DATA", new Message());
            data.setRoleList(new ArrayList(List.of(new Role("Hall", ""))));
            client.send("UPDATE DATA", data);
            // The reply is a Data whose role list is the one just saved.
            assertEquals(List.of("Hall"), names(((Data) client.send("GET ROLES", new Data())).getRoleList()));
        }
    }

    @Test
    public void searchFindsAUserByID() throws Exception {
        try (Client client = new Client()) {
            // SEARCH uses only the ID; the reply carries SUCCESS and the found user's ID.
            Message found = client.send("SEARCH", new User("Admin", null));
            assertEquals("SUCCESS", found.getResult());
            assertEquals("Admin", found.getUserID());
            // An unknown ID gives FAILURE.
            assertEquals("FAILURE", client.send("SEARCH", new User("nobody", null)).getResult());
        }
    }
}
