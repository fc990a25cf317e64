package garlaTix;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class ServiceUpdateData {
	ObjectOutputStream outStrm = null;
	String ROLES_FILENAME = "Role.data";
	String USERS_FILENAME = "User.data";

	public ServiceUpdateData(ObjectOutputStream out_strm) {
		outStrm = out_strm;
	}
	
	/**
	 * Writes the User objects in the passed arraylist to the users file,
	 * replacing its previous content with the current state in memory.
	 */
	private Boolean WriteUsers(ArrayList user_lst){
		Boolean result = true;
		
		// Opening without append truncates the file, so each call replaces all stored users.
		try (FileOutputStream foutstrm = new FileOutputStream(USERS_FILENAME)){
			ObjectOutputStream outstrm = new ObjectOutputStream (foutstrm);
			User a_user;
			// serialize objects from memory to file
			Iterator itrtr = user_lst.iterator();
			while (itrtr.hasNext()){
				a_user = (User)itrtr.next();
				outstrm.writeObject(a_user);
			}
		}
		catch(IOException ioex){
			result  = false;
		}
		
		return result;
	}
	
	private Boolean WriteRoles(ArrayList role_lst){
		Boolean result = true;
		
		try (FileOutputStream foutstrm = new FileOutputStream(ROLES_FILENAME)){
			ObjectOutputStream outstrm = new ObjectOutputStream (foutstrm);
			Role a_role;
			// serialize objects from memory to file
			Iterator itrtr = role_lst.iterator();
			while (itrtr.hasNext()){
				a_role = (Role)itrtr.next();
				outstrm.writeObject(a_role);
			}
		}
		catch(IOException ioex){
			result  = false;
		}
		
		return result;
	}
	
	private void Reply(Object response){
		try {
			outStrm.writeObject(response);
			outStrm.flush();
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}

	public void ProvideService(Message data) {
		
		System.out.println("Service Update Data");
		// The request must be a Data instance or this cast throws.
		Data dta = (Data) data;
		// write data to respective files
		System.out.println("Data is about to be written");
		// Evaluation short-circuits: if writing users fails, the roles file is not rewritten at
		// all.
		if (!WriteUsers(dta.userList) || !WriteRoles(dta.roleList)){
			data.setResult("FAILURE");
		}
		
		// write the data in memory
		System.out.println("Data in memory is about to be updated");
		// Memory is replaced even when a file write failed, so memory and files can then differ.
		GarlaTixServer.userList.clear();
		GarlaTixServer.userList.addAll(dta.getUserList());
		GarlaTixServer.roleList.clear();
		GarlaTixServer.roleList.addAll(dta.getRoleList());
		
		Reply(data);
		}
}
