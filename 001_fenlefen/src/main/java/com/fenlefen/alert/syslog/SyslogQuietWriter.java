/*
 * Writes syslog messages by prefixing each string with "<N>", where N combines the facility and
 * the severity. The result then goes to the QuietWriter base, which wraps a SyslogWriter for the
 * host. createWriter resolves the facility name and applies defaults.
 */
package com.fenlefen.alert.syslog;

import com.fenlefen.alert.QuietWriter;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.Writer;

public class SyslogQuietWriter extends QuietWriter  {
	/**
	 * Kept as a number, not a name, so that it can be ORed with the level.
	 */
	int syslogFacility;
	int level;
	
	public SyslogQuietWriter(Writer writer, int syslogFacility) {
		super(writer);
		this.syslogFacility = syslogFacility;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}
	
	public void setSyslogFacility(int syslogFacility) {
		this.syslogFacility = syslogFacility;
	}
	
	/**
	 * Uses the stored default level, which createWriter sets to 3.
	 */
	public void write(String string) throws IOException {
		write(string, level);
	}
	
	public void write(String string, int level) throws IOException {
	    // For facility 8 and level 3, 8|3 is 11, giving "<11>text". OR equals addition only while
	    // the facility's low three bits are clear.
	    super.write("<" + (syslogFacility|level) + ">" +string);
	}
	
	public static SyslogQuietWriter createWriter(String syslogHost, String facilityName) {
        int syslogFacility = SysLogUtil.getFacility(facilityName);
        // SysLogUtil returns -1 for a name it does not recognise.
        if (syslogFacility == -1) {
            Trace.info("[" + facilityName +"] is an unknown syslog facility. Defaulting to [USER].");
            syslogFacility = 8;
        }
        SyslogQuietWriter sqw = new SyslogQuietWriter(new SyslogWriter(syslogHost), syslogFacility);
        sqw.setLevel(3);
	    return sqw;

	}
	
	public int getLevel() {
		return this.level;
	}
	
	public int getSyslogFacility() {
		return this.syslogFacility;
	}
}
