/*
 * Authenticates a username and password by running them, with the request headers, through a
 * circuit configured in ClientRegistrySettings. authenticate builds a Message, invokes the
 * circuit, and on status 2 reads subject, role and email from the message by calling substitute on
 * the configured subject, role and email settings. It returns a User built from those values or
 * throws ForbiddenException. The constructor only stores its arguments, so the headers map must be
 * non-null when authenticate runs.
 */
package com.fenlefen.common.apiserver.identity;

import com.fenlefen.api.common.ForbiddenException;
import com.fenlefen.circuit.InvocationContext;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.faulthandlers.GenericFaultProcessor;
import com.fenlefen.common.apiserver.ClientRegistrySettings;
import com.fenlefen.common.apiserver.model.User;
import com.fenlefen.config.Circuit;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.trace.Trace;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class BaseIdentityProvider {
    private final String username;
    private final String password;
    private final Map<String, List<String>> headers;
    
    public BaseIdentityProvider(Map<String, List<String>> headers, final String username, final String password) {
        this.headers = headers;
        this.username = username;
        this.password = password;
    }
    
    /**
     * Always throws, with the same message for every failure case.
     */
    private static void throwAuthNFailure(){
        throw new ForbiddenException("Invalid user or password");
    }

    public User authenticate() throws ForbiddenException {
        Message msg = new Message( null, this );
        msg.put( "authentication.subject.id", username ) ;
        msg.put( "authentication.subject.password", password ) ;       
        HeaderSet headerSet = new HeaderSet();
        // Each header value is added as its own entry, so a header with two values appears twice
        // under the same name.
        for(Map.Entry<String, List<String>> each : this.headers.entrySet()) {
            for(String eachVal : each.getValue()) {
                headerSet.addHeader(each.getKey(), eachVal);
            }
        } 
        msg.put( "http.headers", headerSet ) ;
        Circuit circuit = ClientRegistrySettings.getInstance().getCircuit();
        if(circuit != null) {
            int circuitStatus = invokeCircuit(msg, circuit);
            Trace.debug("AuthN circuit status - " + circuitStatus);
            // Any status other than 2 is an authentication failure
            switch(circuitStatus) {
                case 2: break;
                default: throwAuthNFailure(); break;
            }
            // Evaluated against the message after the circuit has run, so values the circuit
            // placed in it are visible here.
            String subject = (String)ClientRegistrySettings.getInstance().getSubject().substitute(msg);
            String role = (String)ClientRegistrySettings.getInstance().getRole().substitute(msg);
            // A blank subject or role fails authentication even when the status is 2, while a
            // blank email only gets a placeholder.
            if(StringUtils.isBlank(subject) ||  StringUtils.isBlank(role)) {
                throwAuthNFailure();
            }
            String email = (String)ClientRegistrySettings.getInstance().getEmail().substitute(msg);
            if(StringUtils.isBlank(email)) { 
                email = "No Email Address Specified";
            }
            //republish subject and role back into message...
            msg.remove("authentication.subject.password");
            // Replaces the input username with the resolved subject, so later readers of the
            // message see the identity the circuit produced.
            msg.put("authentication.subject.id", subject);
            msg.put("authentication.subject.role", role);

            final User authenticatedUser = new User();
            authenticatedUser.setRole(role);
            authenticatedUser.setName(subject);
            // The subject is used as name, id and dn alike.
            authenticatedUser.setId(subject);
            authenticatedUser.setDn(subject);
            authenticatedUser.setEmail(email);
            authenticatedUser.setEnabled(true);
            return authenticatedUser;
        } else {
            Trace.error("Cannot authenticate "+ username + ". Authentication circuit not configured" );
            throwAuthNFailure();
        }
        // Never reached, because both branches above either return or throw; Java still requires a
        // return statement here.
        return null;
    }
    
    /**
     * Invoke a circuit on a message.
     * 
     * @param msg the message to send to the circuit.
     * @param circuit the circuit to invoke.
     * 
     * @return the circuit status.
     */
    private int invokeCircuit(Message msg, Circuit circuit) {
        // Runs the circuit on msg, with a GenericFaultProcessor handling faults, and returns the
        // circuit's integer status. authenticate treats that status as success only when it is 2.
        return InvocationEngine.processMessage( 
        new InvocationContext( this,
        new GenericFaultProcessor(),
        circuit ), // the circuit we're going to use
        msg );
    }
}
