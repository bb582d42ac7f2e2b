/*
 * Exposes HTTP endpoints over the auth, characters and world databases. Every endpoint except
 * /gettoken first passes the request's token header to ValidateToken, which throws
 * InvalidTokenException unless the header equals Token.readToken. /gettoken hands that token to a
 * caller presenting the admin credentials from Config. Each endpoint opens its own SmartSQL
 * connection in a try-with-resources block, builds maps whose values are tagged "str:" or "int:",
 * and returns SmartSQL's result directly. Passwords are stored and compared as the SHA-1 hex of
 * "username:password".
 */
package talvimex;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@EnableScheduling
@RestController
public class Controller {
	/**
	 * Calls equals on the file token, so a request without a token header (null) fails the check
	 * instead of throwing a NullPointerException.
	 */
	private boolean ValidToken(String token) throws IOException {
		if(Token.readToken().equals(token))
			return true;
		else 
			return false;
	}
	
	/**
	 * Turns a failed check into InvalidTokenException, which ends the request before any database
	 * connection is opened.
	 */
	private void ValidateToken(String token) throws InvalidTokenException, IOException {
		if(!this.ValidToken(token))
			throw new InvalidTokenException("Invalid token");
	}
	// Makes a new account in database
    @RequestMapping("/newaccount")
    public boolean NewAccount(
    		HttpServletRequest request,
    		@RequestParam(value="username", defaultValue="") String username,
    		@RequestParam(value="password", defaultValue="") String password
    		) throws IOException, ClassNotFoundException, SQLException, InvalidTokenException {
    	
    	this.ValidateToken(request.getHeader("token"));
    	
    	Map<String, String> values = new HashMap<String, String>();
    	values.put("username", "str:" + username);
    	// The hash covers the username too: for user bob with password pw it stores
    	// sha1Hex("bob:pw"), so LogIn and UpdatePassword must build it the same way.
    	values.put("sha_pass_hash", "str:" + DigestUtils.sha1Hex(username + ":" + password));
    	
    	try (SmartSQL auth = new SmartSQL("auth")) {
    	
    		// Returns true when the INSERT ran without an SQLException; otherwise SmartSQL prints
    		// the exception and reports false.
    		return auth.insert("account", values);
    	}
    }
    @RequestMapping("/realms")
    public Map<Long, Map<String, String>> Realms(HttpServletRequest request) throws ClassNotFoundException, SQLException, IOException, InvalidTokenException {
    	this.ValidateToken(request.getHeader("token"));
    	
    	try (SmartSQL auth = new SmartSQL("auth")) {
    	
    		List<String> columns = new ArrayList<String>() {{add("name");add("population");add("gamebuild");}};
    	
    		return auth.select("realmlist", columns, null);
    	}
    }
    @RequestMapping("/updatepassword")
    public boolean UpdatePassword(
    		HttpServletRequest request,
    		@RequestParam(value="username", defaultValue="") String username,
    		@RequestParam(value="password", defaultValue="") String password
    		) throws ClassNotFoundException, SQLException, IOException, InvalidTokenException {
    	this.ValidateToken(request.getHeader("token"));
    	
    	try (SmartSQL auth = new SmartSQL("auth")) {
    	
    		Map<String, String> values = new HashMap<String, String>();
    		// The new hash includes the username, matching NewAccount, so a later LogIn with the
    		// same pair succeeds.
    		values.put("sha_pass_hash", "str:" + DigestUtils.sha1Hex(username + ":" + password));
    	
    		Map<String, String> where = new HashMap<String, String>();
    		where.put("username", "str:" + username);
    	
    		// True only when the UPDATE reports at least one affected row, so an unknown username
    		// gives false.
    		return auth.update("account", values, where);
    	}
    }
    @RequestMapping("/allcharacters")
    public Map<Long, Map<String, String>> AllCharacters(HttpServletRequest request) throws ClassNotFoundException, SQLException, IOException, InvalidTokenException {
    	this.ValidateToken(request.getHeader("token"));
    	
    	try (SmartSQL characters = new SmartSQL("characters")) {
    	
    		return characters.select("characters", null, null);
    	}
    }
    @RequestMapping("/getcharacter")
    public Map<Long, Map<String, String>> GetCharacter(HttpServletRequest request, @RequestParam(value="name") String charname) throws ClassNotFoundException, SQLException, IOException, InvalidTokenException {
    	this.ValidateToken(request.getHeader("token"));
    	
    	try (SmartSQL characters = new SmartSQL("characters")) {
    	
    		Map<String, String> where = new HashMap<String, String>();
    		where.put("name", "str:" + charname);
    	
    		// Rows come back keyed 0, 1, ... in result order; an unknown name yields an empty map.
    		return characters.select("characters", null, where);
    	}
    }
    @RequestMapping("/gettoken")
    public String GetToken(
    		@RequestParam(value="username") String username, 
    		@RequestParam(value="password") String password) throws IOException  {
    	Serverinfo server = new Config().getServer();
    	
    	String usr = server.getAdmin_username();
    	String pwd = server.getAdmin_password();
    	
    	// On success the caller gets the same trimmed file text that ValidToken compares against;
    	// a failure still returns a plain string, not an error status.
    	if(username.equals(usr) && password.equals(pwd))
    		return Token.readToken();
    	else
    		return "Invalid username or password";
    }
    @RequestMapping("/allitems")
    public Map<Long, Map<String, String>> AllItems(HttpServletRequest request) throws ClassNotFoundException, SQLException, IOException, InvalidTokenException {
    	this.ValidateToken(request.getHeader("token"));
    	
    	try (SmartSQL world = new SmartSQL("world")) {
    		return world.select("item_template", null, null);
    	}
    }
    @RequestMapping("getitem")
    public Map<Long, Map<String, String>> GetItem(HttpServletRequest request, @RequestParam(value="entry") int entry) throws ClassNotFoundException, SQLException, IOException, InvalidTokenException {
    	this.ValidateToken(request.getHeader("token"));
    	
    	Map<String, String> where = new HashMap<String, String>();
    	where.put("entry", "int:" + entry);
    	
    	try (SmartSQL world = new SmartSQL("world")) {
    		return world.select("item_template", null, where);
    	}
    }
    @RequestMapping("getmail")
    public Map<Long, Map<String, String>> GetMail(HttpServletRequest request, @RequestParam(value="charname") String charname) throws NumberFormatException, ClassNotFoundException, SQLException, IOException, InvalidTokenException  {
    	this.ValidateToken(request.getHeader("token"));
    	
    	Map<String, String> where = new HashMap<String, String>();
    	where.put("name", "str:" + charname);
    	
    	try (SmartSQL characters = new SmartSQL("characters")) {
    		Map<Long, Map<String, String>> result = characters.select("characters", null, where);
    		// Unknown character
    		if(result.isEmpty())
    			return result;
    		// Row 0 is the first matching character; its guid column becomes the mail receiver id,
    		// and a null or non-numeric guid throws NumberFormatException.
    		int charid = Integer.parseInt(result.get(new Long(0)).get("guid"));
    	
    	
    		where = new HashMap<String, String>();
    		where.put("receiver", "int:" + charid);
    	
    		// A character with no mail gives an empty map, indistinguishable from an unknown name.
    		return characters.select("mail", null, where);
    	}
    }
    @RequestMapping("/login")
    public Map<String, String> LogIn(
    		HttpServletRequest request, 
    		@RequestParam(value="username") String username, 
    		@RequestParam(value="password") String password
    		) throws ClassNotFoundException, SQLException, IOException, InvalidTokenException {
    	this.ValidateToken(request.getHeader("token"));
    	
    	// Both sides are lowercased, so the comparison does not depend on the case of the stored
    	// hex.
    	String sha = DigestUtils.sha1Hex(username + ":" + password).toLowerCase();
    	
    	Map<String, String> where = new HashMap<String, String>();
    	where.put("username", "str:" + username);
    		
    	try (SmartSQL auth = new SmartSQL("auth")) {
    	
    		// get(0L) on an empty result is null, which is how an unknown username is detected
    		// below.
    		Map<String, String> account = auth.select("account",null, where).get(new Long(0));
    	
    		// Unknown username
    		if(account == null)
    			return null;
    	
    		// A match returns the whole account row, including the stored hash; a wrong password
    		// returns null, like an unknown user.
    		if(sha.equals(account.get("sha_pass_hash").toLowerCase()))
    			return account;
    		else
    			return null;
    	}
    }
}
