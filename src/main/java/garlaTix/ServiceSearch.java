package garlaTix;

import java.io.ObjectOutputStream;

public class ServiceSearch {
	ObjectOutputStream outStrm = null;

	public ServiceSearch(ObjectOutputStream out) {
		outStrm = out;
	}

	public void ProvideService(Message data) {
	}
}
