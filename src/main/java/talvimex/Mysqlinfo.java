/*
 * Holds the host, port, username and password that Config reads from config.json's mysql entry.
 */
package talvimex;

public class Mysqlinfo {

	private String host, username, password;
	private int port;
	
	public String getHost() {
		return host;
	}
	
	public int getPort() {
		return port;
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getPassword() {
		return password;
	}
}
