/*
 * Looks up a user by ID in GarlaTixServer.userList and sends the result on the stream given at
 * construction. The request is first marked "FAILURE" and is what gets sent when no ID matches; a
 * match replaces it with the stored User, marked "SUCCESS".
 */
package garlaTix;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Iterator;

public class ServiceSearch {
	ObjectOutputStream outStrm = null;

	public ServiceSearch(ObjectOutputStream out) {
		outStrm = out;
	}

	private void Reply(Message response) {
		try {
			outStrm.writeObject(response);
			outStrm.flush();
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}

	public void ProvideService(Message data) {
		// reply the user with the requested ID, otherwise the request itself
		Message response = data;
		response.setResult("FAILURE");
		Iterator lst_itrtr = GarlaTixServer.userList.iterator();
		while (lst_itrtr.hasNext()) {
			User a_usr = (User) lst_itrtr.next();
			if (a_usr.getUserID().equals(data.getUserID())) {
				response = a_usr;
				response.setResult("SUCCESS");
				break;
			}
		}
		Reply(response);
	}
}
