/*
 * Wraps one MySQL connection to a single database named at construction, with host, port and
 * credentials read from Config. insert, select, update and delete build SQL from a table name and
 * maps of column to tagged value; the "str:" or "int:" prefix is stripped and the rest bound as a
 * parameter through prepare. select returns rows as a map from 0-based row index to
 * column-name/value maps, while the writing methods catch SQLException, print it and return false.
 * Controller uses one instance per request inside try-with-resources.
 */
package talvimex;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class SmartSQL implements AutoCloseable {

	private String host, db, usr, pwd, port;
	private Config conf;
	
	private Connection conn = null;
	private Statement stmt = null;
	
	public SmartSQL(String db) throws ClassNotFoundException, SQLException, IOException
	{
		this.conf = new Config();
		this.db = db;
		this.usr = conf.getMysql().getUsername();
		this.pwd = conf.getMysql().getPassword();
		this.port = Integer.toString(conf.getMysql().getPort());
		this.host = conf.getMysql().getHost();
		
		Class.forName("com.mysql.cj.jdbc.Driver");
		conn = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + db + "?useTimezone=true&serverTimezone=GMT&useSSL=false", usr, pwd);
		stmt = conn.createStatement();
	}
	
	/**
	 * Returns str without the character at index. Callers pass the last index to drop a trailing
	 * comma, so "SELECT a,b," becomes "SELECT a,b"; an index outside the string returns str
	 * unchanged.
	 */
	public static String removeAt(String str, int index)
	{
		String newstr = "";
		
		for(int i = 0; i < str.length(); i++)
			if(index != i)
				newstr += str.toCharArray()[i];
		
		return newstr;
	}
	
	public void open() throws SQLException {
		conn = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + db + "?useTimezone=true&serverTimezone=GMT", usr, pwd);
		stmt = conn.createStatement();
	}
	
	public void close() throws SQLException {
		conn.close();
		stmt.close();
	}
	
	public boolean isOpen() throws SQLException {
		return !conn.isClosed();
	}
	
	// Binds the collected values to the placeholders in order
	private PreparedStatement prepare(String sql, List<String> params) throws SQLException
	{
		// Placeholders are numbered from 1, so params.get(0) fills the first ?, and params must be
		// in the same order the ? marks were appended.
		PreparedStatement ps = conn.prepareStatement(sql);
		for(int i = 0; i < params.size(); i++)
			ps.setString(i + 1, params.get(i));
		return ps;
	}
	
	public boolean insert(String table, Map<String, String> values)
	{
		String sql = String.format("INSERT INTO %1$s (", table);
		
		for(String val : values.keySet())
			sql += val + ",";
		
		sql = this.removeAt(sql, sql.length() - 1);
		
		sql += ") VALUES (";
		
		List<String> params = new ArrayList<String>();
		
		// Columns were listed from keySet and placeholders follow values() of the same unmodified
		// HashMap, which iterate in the same order, so the nth column gets the nth value.
		for(String val : values.values())
			if(val.split(":")[0].equals("int") || val.split(":")[0].equals("str"))
			{
				sql += "?,";
				// Splitting with limit 2 keeps any later colons, so "str:a:b" binds "a:b"; both
				// tags are bound with setString.
				params.add(val.split(":", 2)[1]);
			}
		
		sql = this.removeAt(sql, sql.length() - 1);
		
		sql += ");";
		
		try {
			prepare(sql, params).executeUpdate();
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public Map<Long, Map<String, String>> select(String table, List<String> columns, Map<String, String> where) throws SQLException
	{
		String sql = "SELECT ";
		List<String> params = new ArrayList<String>();
		
		if(columns != null)
		{
			for(String c : columns)
				sql += c + ",";
			sql = this.removeAt(sql, sql.length() - 1);
		}
		else 
			sql += "*";
		
		sql += " FROM " + table;
		
		if(where != null)
		{
			sql += " WHERE ";
			
			for(Entry<String, String> e : where.entrySet())
			{
				sql += e.getKey() + "=";
				sql += "?,";
				// No tag check is made here; a value without a colon makes index 1 throw
				// ArrayIndexOutOfBoundsException.
				params.add(e.getValue().split(":", 2)[1]);
			}
			sql = this.removeAt(sql, sql.length() - 1);
		}
		
		sql += ";";
		
		ResultSet rs = prepare(sql, params).executeQuery();
		Map<Long, Map<String, String>> result = new HashMap<Long, Map<String, String>>();
		
		int rowindex = 0;
		while (rs.next())
		{
			Map<String, String> row = new HashMap<String, String>();
			
			ResultSetMetaData rsmd = rs.getMetaData(); 
			// Every column of the row goes in under its metadata name, with getString giving null
			// for SQL NULL.
			for(int i = 1; i <= rsmd.getColumnCount(); i++)
				row.put(rsmd.getColumnName(i), rs.getString(i));
			
			// Keys count 0, 1, 2 ... in ResultSet order, so callers fetch the first row with key
			// 0; no rows leave the map empty.
			result.put(new Long(rowindex), row);
			rowindex++;
		}
		return result;
	}
	
	public boolean update(String table, Map<String, String> values, Map<String, String> where)
	{
		String sql = "UPDATE " + table + " SET ";
		List<String> params = new ArrayList<String>();
		
		for(Entry<String, String> e : values.entrySet())
		{
			sql += e.getKey() + "=";
			if(e.getValue().split(":")[0].equals("int") || e.getValue().split(":")[0].equals("str"))
			{
				sql += "?,";
				params.add(e.getValue().split(":", 2)[1]);
			}
		}
		sql = this.removeAt(sql, sql.length() - 1);
		sql += " WHERE ";
		
		for(Entry<String, String> e : where.entrySet())
		{
			sql += e.getKey() + "=";
			if(e.getValue().split(":")[0].equals("int") || e.getValue().split(":")[0].equals("str"))
			{
				sql += "?,";
				params.add(e.getValue().split(":", 2)[1]);
			}
		}
		sql = this.removeAt(sql, sql.length() - 1);
		
		sql += ";";
		
		try {
			return prepare(sql, params).executeUpdate() > 0;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Counts the table's rows with the plain Statement, giving 0 when no row comes back and -1
	 * after printing an SQLException.
	 */
	private int rowCount(String table)
	{
		try {
			ResultSet rs = stmt.executeQuery("select count(*) from " + table);
			if (rs.next())
				return rs.getInt(1);
			else 
				return 0;
		} catch (SQLException e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	public boolean delete(String table, Map<String, String> where)
	{
		int oldCount = this.rowCount(table);
		
		String sql = "DELETE FROM " + table;
		sql += " WHERE ";
		List<String> params = new ArrayList<String>();
		
		for(Entry<String, String> e : where.entrySet())
		{
			sql += e.getKey() + "=";
			if(e.getValue().split(":")[0].equals("int") || e.getValue().split(":")[0].equals("str"))
			{
				sql += "?,";
				params.add(e.getValue().split(":", 2)[1]);
			}
		}
		sql = this.removeAt(sql, sql.length() - 1);
		
		sql += ";";
		
		try {
			prepare(sql, params).executeUpdate();
			// Success is judged by the row count changing between before and after the DELETE, not
			// by executeUpdate's return value.
			return (this.rowCount(table) != oldCount);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
}
