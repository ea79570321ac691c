/*
 * Command-line tool that creates database tables by running a SQL script over JDBC. The
 * constructor does all the work in order: parse options, load the driver class, open a connection
 * with auto-commit off, split the script into statements, run them in one transaction, and close
 * the connection. Failures are printed to standard output or as stack traces, and the sequence
 * carries on to disconnect. Bad arguments are the exception: they call usage, which exits the JVM.
 */
package com.fenlefen.log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Vector;

public class TableCreator {
    
    /**
     * Lines printed by usage, one per element.
     */
    private static final String[] use = {
        "Usage: '" + TableCreator.class.getName() + " [-h] [-URL] [-un] [-pw] [-f SQLscript] audit_trail.sql where:",
        "\t-h\tPrints this message",
        "\t-URL\tDatabase URL",
        "\t-un\tDatabase Username",
        "\t-pw\tDatabase password",
        "\t-f SQLScript\tSQL Script file for creating the logging and signing tables."        
    };
    
    private String DB_URL;
    private String DB_Username;
    private String DB_Password;
    private String fileName;
    private Connection con;
    private Statement statement;
    
    public static void usage() {
    	for(int i=0; i<use.length; i++) {
            System.out.println(use[i]);
    	}
        System.exit(-1);
    }
    
    /**
     * Returns the argument after opt; if opt is the last argument, indexOf+1 equals the list size
     * and usage exits the process.
     */
    private static String optionValue(ArrayList<String> l, String opt) {
        int i = l.indexOf(opt) + 1;
        if (i >= l.size()) {
            usage();
        }
        return l.get(i);
    }
    
    private void checkArgs(String[] args) {
        ArrayList<String> l = new ArrayList<String>();
        for(int i=0; i<args.length; i++) {
            l.add(args[i]);
        }
        
        if (l.contains("-h")) {
        	usage();
        	System.exit(-1);
        }
        
        if (l.contains("-URL")){
        	DB_URL=optionValue(l, "-URL"); 
        }
        
        if (l.contains("-un")){
        	DB_Username=optionValue(l, "-un"); 
        }
        
        if (l.contains("-pw")){
        	DB_Password=optionValue(l, "-pw"); 
        }
        
        if (l.contains("-f")){
        	fileName=optionValue(l, "-f"); 
        }

        // Counts raw tokens, so the four options with their values make 8, and one extra trailing
        // argument such as the script name shown in the usage line makes 9; any other count exits.
        if (l.size() < 8 || l.size() > 9) {
            usage();
            System.exit(-1);
        }
    }
    
    /**
     * A driver that fails to load is only reported, so later steps still run.
     */
    private void loadJDBCProviders(String[] drivers) {
        for(int i=0; i < drivers.length; i++) {
            try { 
                System.out.println("loading JDBC provider " + drivers[i]);
                Class.forName(drivers[i]); 
            } catch (Exception e) {
                System.out.println("Unable to instantiate JDBC driver: " + drivers[i]);
            }
        }
    }
    
    private void connect(String url, String userName, String password) throws Exception {
        try {
            con= DriverManager.getConnection (url,userName,password);
            // Auto-commit is off so createDB can commit all statements together or roll them back
            // together.
            con.setAutoCommit(false);
        } catch(SQLException SQLex) {
            System.out.println("Problem initializing entity store");
            throw new Exception("Unable to connect: ", SQLex);
        }
    }
    
    private void disconnect() {
        try { con.close(); } catch (Exception e) { } // nothing useful to do here
    }
    
    /**
     * Splits a script into statements: lines starting with # are skipped, lines are joined with no
     * separator until one ends with ';', and that ';' is dropped. For the lines "CREATE TABLE t ("
     * and "id INT);" the result is "CREATE TABLE t (id INT)". Text after the last ';' is not
     * returned, and an IOException gives null.
     */
    private String[] getCommands(InputStream s) {
    	Vector<String> createVector = new Vector<String>();
    	StringBuffer b = new StringBuffer();
    	BufferedReader r;
		try {
			r = new BufferedReader(new InputStreamReader(s));
			// Reading stops as soon as ready() reports no buffered input.
			while (r.ready()) {
				String line = r.readLine();
				if (line.startsWith("#")) {
					// skip comments
					continue;
				}
				b.append(line);
				if (line.endsWith(";")) {
					// take out the ';' and collect it
					b.setLength(b.length() - 1);
					createVector.addElement(b.toString());
					b.setLength(0);
				}
			}
	    } catch (IOException ioe) {
	    	return null;
	    }

		return (String[]) createVector.toArray(new String[createVector.size()]); 
    }
    
    private String[] getCreateCommands(BufferedInputStream bis) {
    	return getCommands(bis);
    }

    
    private void createDB(String[] commands) throws Exception {
    	int result = -99;
    	int commandsSize = commands.length;
		try {
			statement = con.createStatement();
		} catch (SQLException SQLEx) {
			SQLEx.printStackTrace();
		}
        for (int i = 0; i < commandsSize; i++) {
            try {
            	result = statement.executeUpdate(commands[i]);
                System.out.println("rs is: "+result);
            } catch (SQLException SQLEx) {
            	System.out.println("result is: " + String.valueOf(result));
            	// Errors whose message mentions an unknown table are printed and skipped; any
            	// other error rolls back everything run so far and stops with the failing
            	// statement in the exception message.
            	if (!SQLEx.getMessage().contains("Unknown table")) {
            		SQLEx.printStackTrace();
                	con.rollback();
                	throw new Exception("Unable to execute statement:\n" + commands[i]);
            	} else {
            		System.out.println("UNKNOWN TABLE");
            	}
            }
        }
        // Reached only when every statement succeeded or was skipped.
        con.commit();
    }
    
    public TableCreator(String[] args) {
       checkArgs(args);
       loadJDBCProviders(new String[]{"com.mysql.cj.jdbc.Driver"});
       try {
           connect(DB_URL, DB_Username, DB_Password);
       }catch (Exception ex) {
    	  System.out.println("ERROR CONNECTING TO DB: "+ DB_URL + " USING THE USER: "+ DB_Username);
       }
       BufferedInputStream bis = null; 
       try {
    	   bis = new BufferedInputStream(new FileInputStream(fileName));
       }catch (IOException IOex) {
    	   IOex.printStackTrace();
       }
       String[] commands = getCreateCommands(bis);
       if (bis != null) {
    	   try { bis.close(); } catch (IOException e) { }
       }
       try {
           createDB(commands);
       } catch (Exception e) {
           e.printStackTrace();
       }
       disconnect();
    }
    
    public static void main(String[] args) {
    	new TableCreator(args);
    }
}
