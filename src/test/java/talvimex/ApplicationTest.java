/*
 * The tests share one running service and one set of seeded rows. start launches it once through
 * Application.main, capturing what it prints, and then seeds the databases through put. Each test
 * builds requests with get or rows, sends the token from Token.readToken, and checks the reply or,
 * through account and connections, the database state. The tests rely on start having run first
 * and on the seeded rows keeping their seeded values.
 */
package talvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

import com.fasterxml.jackson.databind.ObjectMapper;

// Starts the service through Application.main and calls it over HTTP, on rows that it writes through SmartSQL
public class ApplicationTest {

	/**
	 * Everything Application.main wrote to standard output, checked later against the token file.
	 */
	private static String printed;
	
	@BeforeClass
	public static void start() throws Exception
	{
		// The finally block restores this stream even if main throws, so later output does not go
		// into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer before toString reads it.
		System.setOut(new PrintStream(buffer, true));
		try {
			// The put calls below run only after main has returned.
			Application.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		printed = buffer.toString();
		
		put("auth", "account", "username", "testupdate1", "sha_pass_hash", "old");
		// testupdate2 keeps "old" so updatePasswordChangesOnlyThatAccount can show that a
		// neighbouring row is untouched.
		put("auth", "account", "username", "testupdate2", "sha_pass_hash", "old");
		// The stored hash is sha1Hex of "username:password", here "testlogin:secret", the form the
		// login test expects.
		put("auth", "account", "username", "testlogin", "sha_pass_hash", DigestUtils.sha1Hex("testlogin:secret"));
		// population and gamebuild go in as strings, matching the string values the realms test
		// compares against.
		put("auth", "realmlist", "name", "Testrealm1", "population", "0.5", "gamebuild", "12340");
		put("auth", "realmlist", "name", "Testrealm2", "population", "1.0", "gamebuild", "11723");
		put("characters", "characters", "guid", "9001", "name", "Testone");
		put("characters", "characters", "guid", "9002", "name", "Testtwo");
		// The colon in this name is what getCharacterFindsByName checks passes through the query
		// unchanged.
		put("characters", "characters", "guid", "9003", "name", "Test:three");
		// Mail 9001 is the only seeded mail received by 9001 (Testone), so the getmail test
		// expects exactly this row.
		put("characters", "mail", "id", "9001", "sender", "9002", "receiver", "9001", "subject", "To one", "body", "Hello one");
		put("characters", "mail", "id", "9002", "sender", "9001", "receiver", "9002", "subject", "To two", "body", "Hello two");
		put("world", "item_template", "entry", "9001", "name", "Test sword");
		put("world", "item_template", "entry", "9002", "name", "Test staff");
	}
	
	/**
	 * Keys sit at even indexes and values at the following odd ones. A later duplicate key
	 * overwrites an earlier one, and an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, String> map(String... pairs)
	{
		Map<String, String> map = new HashMap<String, String>();
		for(int i = 0; i < pairs.length; i += 2)
			map.put(pairs[i], pairs[i + 1]);
		return map;
	}
	
	// Writes a row, first deleting the one with the same first column that an earlier run left
	private static void put(String db, String table, String... pairs) throws Exception
	{
		// Each value gets the "str:" prefix that the SmartSQL maps in this class use for values.
		Map<String, String> values = new HashMap<String, String>();
		for(int i = 0; i < pairs.length; i += 2)
			values.put(pairs[i], "str:" + pairs[i + 1]);
		
		SmartSQL sql = new SmartSQL(db);
		// Only the first pair forms the key. For example, put("auth", "account", "username",
		// "testlogin", ...) first deletes the row where username is "str:testlogin", so a rerun's
		// insert still succeeds.
		sql.delete(table, map(pairs[0], "str:" + pairs[1]));
		assertTrue(sql.insert(table, values));
		sql.close();
	}
	
	private static Map<String, String> account(String username) throws Exception
	{
		SmartSQL auth = new SmartSQL("auth");
		// This takes the row under key 0L of the select result. The wrongToken test expects null
		// here when no account matches.
		Map<String, String> account = auth.select("account", null, map("username", "str:" + username)).get(new Long(0));
		auth.close();
		return account;
	}
	
	// The service's own connections that are open now, besides the one that counts them
	private static int connections() throws Exception
	{
		SmartSQL sql = new SmartSQL("auth");
		String count = sql.select("information_schema.PROCESSLIST", Collections.singletonList("COUNT(*)"), null).get(new Long(0)).get("COUNT(*)");
		sql.close();
		// The count includes the connection making the query, so a count of 5 gives 4.
		return Integer.parseInt(count) - 1;
	}
	
	private static String get(String path, String token) throws Exception
	{
		HttpHeaders headers = new HttpHeaders();
		headers.set("token", token);
		// The port is read from config.json again on each call.
		String url = "http://localhost:" + new Config().getServer().getPort() + path;
		// A 5xx reply makes RestTemplate throw HttpServerErrorException, and an empty body comes
		// back as null, which the login tests assert.
		return new RestTemplate().exchange(url, HttpMethod.GET, new HttpEntity<Void>(headers), String.class).getBody();
	}
	
	private static List<Object> rows(String path) throws Exception
	{
		// The reply is a JSON object whose values are the rows; its keys are dropped.
		Map<?, ?> result = new ObjectMapper().readValue(get(path, Token.readToken()), Map.class);
		return new ArrayList<Object>(result.values());
	}
	
	@Test
	public void startPrintsTheTokenThatItWrote() throws Exception
	{
		assertTrue(printed.contains("This session's TALVIMEX token: " + Token.readToken()));
		// The token file holds a 32-character token.
		assertEquals(32, Token.readToken().length());
	}
	
	@Test
	public void getTokenNeedsTheAdminCredentials() throws Exception
	{
		// The header here is "none", so only the admin query parameters can produce the token.
		assertEquals(Token.readToken(), get("/gettoken?username=admin&password=admin", "none"));
		assertEquals("Invalid username or password", get("/gettoken?username=admin&password=wrong", "none"));
	}
	
	@Test
	public void wrongTokenIsRefusedBeforeTheDatabase() throws Exception
	{
		try {
			get("/newaccount?username=testgated&password=x", "wrong");
			fail();
		} catch (HttpServerErrorException e) {
			// The server error body names the exception class, which shows the token check refused
			// the call.
			assertTrue(e.getResponseBodyAsString().contains("talvimex.InvalidTokenException"));
		}
		// No account row exists afterwards, so the refusal came before any insert.
		assertNull(account("testgated"));
	}
	
	@Test
	public void newAccountStoresThePasswordHashAndRefusesAnExistingUsername() throws Exception
	{
		SmartSQL auth = new SmartSQL("auth");
		// Deleting first lets the first newaccount call return "true" on every run.
		auth.delete("account", map("username", "str:testnew"));
		auth.close();
		
		assertEquals("true", get("/newaccount?username=testnew&password=abc123", Token.readToken()));
		assertEquals(DigestUtils.sha1Hex("testnew:abc123"), account("testnew").get("sha_pass_hash"));
		assertEquals("testnew", new ObjectMapper().readValue(get("/login?username=testnew&password=abc123", Token.readToken()), Map.class).get("username"));
		// A second creation with the same username returns "false" and leaves the first hash in
		// place.
		assertEquals("false", get("/newaccount?username=testnew&password=other", Token.readToken()));
	}
	
	@Test
	public void updatePasswordChangesOnlyThatAccount() throws Exception
	{
		assertEquals("true", get("/updatepassword?username=testupdate1&password=new", Token.readToken()));
		assertEquals(DigestUtils.sha1Hex("testupdate1:new"), account("testupdate1").get("sha_pass_hash"));
		assertEquals("testupdate1", new ObjectMapper().readValue(get("/login?username=testupdate1&password=new", Token.readToken()), Map.class).get("username"));
		assertEquals("old", account("testupdate2").get("sha_pass_hash"));
		assertEquals("false", get("/updatepassword?username=testnobody&password=new", Token.readToken()));
	}
	
	@Test
	public void loginChecksTheShaOfUsernameAndPassword() throws Exception
	{
		Map<?, ?> account = new ObjectMapper().readValue(get("/login?username=testlogin&password=secret", Token.readToken()), Map.class);
		assertEquals("testlogin", account.get("username"));
		// A wrong password and an unknown user both give an empty body, read as null.
		assertNull(get("/login?username=testlogin&password=wrong", Token.readToken()));
		assertNull(get("/login?username=testnobody&password=secret", Token.readToken()));
	}
	
	@Test
	public void realmsListsNamePopulationAndBuild() throws Exception
	{
		List<Object> realms = rows("/realms");
		// contains compares whole maps, so every value, including "0.5" and "12340", must come
		// back as exactly these strings.
		assertTrue(realms.contains(map("name", "Testrealm1", "population", "0.5", "gamebuild", "12340")));
		assertTrue(realms.contains(map("name", "Testrealm2", "population", "1.0", "gamebuild", "11723")));
	}
	
	@Test
	public void allCharactersListsEveryCharacter() throws Exception
	{
		List<Object> characters = rows("/allcharacters");
		assertTrue(characters.contains(map("guid", "9001", "name", "Testone")));
		assertTrue(characters.contains(map("guid", "9002", "name", "Testtwo")));
	}
	
	@Test
	public void getCharacterFindsByName() throws Exception
	{
		assertEquals(Collections.singletonList(map("guid", "9002", "name", "Testtwo")), rows("/getcharacter?name=Testtwo"));
		assertEquals(Collections.singletonList(map("guid", "9003", "name", "Test:three")), rows("/getcharacter?name=Test:three"));
	}
	
	@Test
	public void getMailListsTheMailOfThatCharacterAndClosesItsConnection() throws Exception
	{
		Map<String, String> mail = map("id", "9001", "sender", "9002", "receiver", "9001", "subject", "To one", "body", "Hello one");
		// The count taken before the request is compared with the count after it, so any
		// connection getmail left open would make them differ.
		int open = connections();
		assertEquals(Collections.singletonList(mail), rows("/getmail?charname=Testone"));
		assertEquals(open, connections());
		// An unknown character gives an empty JSON object and so an empty list.
		assertEquals(Collections.emptyList(), rows("/getmail?charname=Testnobody"));
	}
	
	@Test
	public void allItemsListsEveryItem() throws Exception
	{
		List<Object> items = rows("/allitems");
		assertTrue(items.contains(map("entry", "9001", "name", "Test sword")));
		assertTrue(items.contains(map("entry", "9002", "name", "Test staff")));
	}
	
	@Test
	public void getItemFindsByEntry() throws Exception
	{
		// The entry is sent as a query parameter and matched against item_template.entry.
		assertEquals(Collections.singletonList(map("entry", "9002", "name", "Test staff")), rows("/getitem?entry=9002"));
	}
}
