/*
 * Holds the port and admin login that Config reads from config.json's server entry.
 */
package talvimex;

public class Serverinfo {

	private int port;
	private String admin_username, admin_password;
	
	public int getPort() {
		return port;
	}
	
	public String getAdmin_username() {
		return admin_username;
	}
	
	public String getAdmin_password() {
		return admin_password;
	}
}
