package talvimex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.fasterxml.jackson.databind.ObjectMapper;

// Reads config.json from the working directory, beside token.txt
public class Config {

	/**
	 * Filled from the "server" object of config.json.
	 */
	private Serverinfo server;
	/**
	 * Filled from the "mysql" object of config.json.
	 */
	private Mysqlinfo mysql;
	
	public Config() throws IOException
	{
		// Jackson sets the fields of this object from the file's keys. A missing file throws
		// IOException here.
		new ObjectMapper().readerForUpdating(this).readValue(readFile("config.json"));
	}
	
	// Returns the file's text, each line ended with "\r\n"
	public static String readFile(String path) throws IOException
	{
		// An empty file gives "", and every line, the last included, gets "\r\n".
		String text = "";
		
		for(String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8))
			text += line + "\r\n";
		
		return text;
	}
	
	public Serverinfo getServer() {
		return server;
	}
	
	public Mysqlinfo getMysql() {
		return mysql;
	}
}
