/*
 * Configures tracing for the build. execute names the trace component after the name attribute, or
 * else the project name, or "antscript" when both are missing. It then sets the trace level from
 * its name and adds a trace listener to the project. Nested file, syslog and console elements each
 * add their sink to a shared static list, but only when the element is enabled.
 */
package com.fenlefen.ant.es.taskdefs;

import com.fenlefen.ant.es.types.RollOverTraceDataType;
import com.fenlefen.ant.es.types.StderrTraceDataType;
import com.fenlefen.ant.es.types.SyslogTraceDataType;
import com.fenlefen.ant.es.util.TraceListener;
import com.fenlefen.trace.Trace;
import com.fenlefen.trace.TraceDestination;
import com.fenlefen.trace.nativ.RolloverSink;
import com.fenlefen.trace.nativ.StderrSink;
import com.fenlefen.trace.nativ.SyslogSink;

import java.io.File;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class SetTrace extends Task {

    /**
     * Static, so sinks added by every SetTrace instance loaded by the same class loader accumulate
     * in this one list.
     */
    private static Vector<TraceDestination> traceSinks = new Vector<TraceDestination>();
    /**
     * Level name, turned into a numeric trace level by Trace.getLevelForName in execute.
     */
    String level = "DEBUG";
    String name = null;

    public void execute() throws BuildException {
        if (name == null) {
            name = getProject().getName()==null?"antscript":getProject().getName();
        }
        // A new listener is added each time the task executes.
        getProject().addBuildListener(new TraceListener());
        Trace.setComponentName(this.name);
        int levelval =   Trace.getLevelForName(level);
        Trace.setLevel(levelval);
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void addConfiguredfile(RollOverTraceDataType t) {
        log( "add file trace called" );
        if( t.isEnabled() ) {
            traceSinks.add( new RolloverSink(
                new File( t.getTraceDir() ),
                t.getFileName(),
                t.getRolloverSize(),
                t.isRolloverDaily(),
                t.getMaxFiles()));
        }
    }

    public void addConfiguredsyslog(SyslogTraceDataType t) {   
        log("add syslog trace called" );
        if( t.isEnabled() ) {
            traceSinks.add( new SyslogSink());
        }
    }

    public void addConfiguredconsole(StderrTraceDataType t) {
        log("add console trace called");
        if( t.isEnabled() ) {
            traceSinks.add( new StderrSink() );
        }
    }
}
