/*
 * Adds a new role to the Role.data file of serialized objects and answers the client on the stream
 * passed in. ProvideService calls AddRole, which first scans the file through RoleExist and
 * appends only when no stored Role has the same name. The reply is the request object, marked
 * "FAILURE" when nothing was appended and otherwise left with whatever result it already carried.
 */
package garlaTix;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ServiceModifyRole {
	ObjectOutputStream outStrm = null;
	String FILE_NAME = "Role.data";

	public ServiceModifyRole(ObjectOutputStream out_strm) {
		outStrm = out_strm;
	}

	private void Reply(Object response) {
		try {
			outStrm.writeObject(response);
			outStrm.flush();
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}

	public void ProvideService(Message role) {
		if (!AddRole(role)) {
			role.setResult("FAILURE");
		}
		System.out.println("Service AddRole: About to reply");
		Reply(role);
		System.out.println("Service AddRole: Replied");
	}

	private Boolean AddRole(Message role2append) {
		Boolean role_appended = false;
		System.out.println("GarlaTixServer: About to append user");
		if (!RoleExist(role2append)) {
			System.out.println("GarlaTixServer: About to append user file");
			role_appended = AppendRoleFile(role2append);
			System.out.println("GarlaTixServer: Role appended in "
					+ FILE_NAME);
		}
		return role_appended;
	}

	private Boolean AppendRoleFile(Message role) {
		Boolean result = true;
		try {
			// Passing true opens the file for appending, so earlier roles stay; any I/O error
			// makes this report false.
			FileOutputStream foutstrm = new FileOutputStream(FILE_NAME, true);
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

	public Boolean RoleExist(Message role2append) {
		Boolean role_exist = false;
		// A missing file counts as no match, so the first role creates the file; any other read or
		// class error counts as a match, which blocks the append.
		try (FileInputStream finstrm = new FileInputStream(FILE_NAME)) {
			ObjectInputStream instrm = new ObjectInputStream(finstrm);
			String role_name;
			Integer sz = finstrm.available();
			// Reading stops once the file stream reports no bytes left or a name matches.
			while (sz > 0) {
				// The request must be a Role, since it is cast for the name comparison; names must
				// match exactly, including case.
				Role a_role = (Role) instrm.readObject();
				role_name = a_role.getName();
				// if role name same as the role to be appended set to true
				if (role_name.equals(((Role) role2append).getName())) {
					role_exist = true;
					System.out.println("GarlaTixServer: Role already exists");
					break;
				}
				sz = finstrm.available();
			}
		} catch (FileNotFoundException ex) {
		} catch (IOException ioex) {
			// the file can't be read: append nothing to it
			role_exist = true;
		} catch (ClassNotFoundException cnfex) {
			role_exist = true;
		}
		return role_exist;
	}

}
