package com.fenlefen.ant;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.input.DefaultInputHandler;
import org.apache.tools.ant.input.InputRequest;
import org.apache.tools.ant.input.SecureInputHandler;

/**
 * Reads the answer to an input request without showing the typed characters
 * when there is a console; reads it as plain input otherwise.
 */
public class PasswordInputHandler extends DefaultInputHandler {

	@Override
	public void handleInput(InputRequest request) throws BuildException {
		// Without a console (for example, when input is redirected), echo cannot be turned off, so
		// the default handler reads the line as typed.
		if (System.console() != null)
			new SecureInputHandler().handleInput(request);
		else
			super.handleInput(request);
	}
}
