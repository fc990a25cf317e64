/*
 * Authenticates a login request against the server's in-memory user list and writes the outcome
 * back on the object stream given at construction. ProvideService uses the admin check when the ID
 * is exactly "Admin" and the ordinary check otherwise. Both checks scan GarlaTixServer.userList
 * and return the matching stored User or null. On success the result carries a date/time session
 * string; on failure it carries "FAILURE", set on the request object itself. ProvideService needs
 * the stream-taking constructor, since Reply writes to outStrm.
 */
package garlaTix;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

public class ServiceLogin {
	ObjectOutputStream outStrm = null;

	public ServiceLogin() {

	}

	public ServiceLogin(ObjectOutputStream out) {
		outStrm = out;
	}

	private void Reply(User response) {
		try {
			outStrm.writeObject(response);
			outStrm.flush();
		} catch (IOException e) {
			System.out.println(e);
		}
	}

	public void ProvideService(User usr) {
		// The session ID is computed before validation and is replaced by "FAILURE" when no user
		// matches.
		String response_str = createSessionID();
		User user;
		if (usr.getUserID().equals("Admin")) {
			user = AdminValidated(usr);
		} else {
			user = UserValidated(usr);
		}
		if (user == null) {
			response_str = "FAILURE";
			// reply with the request itself so the client gets the failure
			user = usr;
		}
		// On success this sets the result on the User instance held in userList itself, before
		// that instance is sent.
		user.setResult(response_str);
		Reply(user);
	}

	// Return user if authenticated otherwise return null
	public User UserValidated(User usr) {
		String userid = usr.getUserID();
		String userpwd = usr.getUserPassword();
		ArrayList user_list = GarlaTixServer.userList;
		if (user_list != null) {
			Iterator lst_itrtr = user_list.iterator();
			while (lst_itrtr.hasNext()) {
				User a_usr = (User) lst_itrtr.next();
				String a_usr_id = a_usr.getUserID();
				String a_user_pwd = a_usr.getUserPassword();
				if (a_usr_id.equals(userid) && a_user_pwd.equals(userpwd)) {
					return a_usr;
				}
			}
		}
		return null;
	}

	// Return user if authenticated otherwise return null
	public User AdminValidated(User usr) {
		String userid = usr.getUserID();
		String userpwd = usr.getUserPassword();
		String admin_password = getAdminPassword();
		ArrayList user_list = GarlaTixServer.userList;
		if (user_list != null) {
			Iterator lst_itrtr = user_list.iterator();
			while (lst_itrtr.hasNext()) {
				User a_usr = (User) lst_itrtr.next();
				String a_usr_id = a_usr.getUserID();
				String a_user_pwd = a_usr.getUserPassword();
				// Only the ID is matched against the stored entries; the password is compared with
				// ADMIN_PASSWORD from the properties file, so a_user_pwd plays no part in this
				// test.
				if (a_usr_id.equals(userid) && admin_password.equals(userpwd)) {
					return a_usr;
				}
			}
		}
		return null;
	}

	private String getAdminPassword() {
		String admin_password = new String();
		try {
			Properties prop = new Properties();
			// The properties file is read from the working directory on every admin login, and a
			// read failure ends the process instead of returning a password.
			FileInputStream fins = new FileInputStream("garlaTixServer.properties");
			prop.load(fins);
			admin_password = prop.getProperty("ADMIN_PASSWORD");
			fins.close();
		} catch (IOException e) {
			System.err.println(e.getMessage());
			System.exit(0);
		}
		return admin_password;
	}

	private String createSessionID() {
		// create session ID based on date/time
		DateFormat shortDf = DateFormat.getDateTimeInstance(
				DateFormat.SHORT, DateFormat.MEDIUM);
		// The string uses the short date and medium time (with seconds) in the default locale, so
		// two logins within the same second get the same string.
		return shortDf.format(new Date());
	}

}
