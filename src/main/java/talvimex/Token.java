/*
 * Makes a random 32-character token and stores it in token.txt, the state shared between the
 * constructor that writes it and readToken, which requests are checked against.
 */
package talvimex;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

public class Token {

	private final String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
	private String token = "";
	
	public Token() throws FileNotFoundException, UnsupportedEncodingException
	{
		for(int i = 0; i < 32; i++)
		{
			SecureRandom rnd = new SecureRandom();
			int index = rnd.nextInt(chars.length());
			token += chars.toCharArray()[index];
		}
		
		// Overwrites token.txt, so a new Token replaces the one requests are validated against.
		PrintWriter writer = new PrintWriter("token.txt", "UTF-8");
		writer.print(this.token);
		writer.close();
	}
	
	public static String readToken() throws IOException
	{
		String tkn = Config.readFile("token.txt");
		// ValidToken and /gettoken both use this value, with its last two characters removed.
		tkn = SmartSQL.removeAt(tkn, tkn.length()-1);
		tkn = SmartSQL.removeAt(tkn, tkn.length()-1);
		return tkn;
	}
	
	@Override
	public String toString() {
		return this.token;
	}
}
