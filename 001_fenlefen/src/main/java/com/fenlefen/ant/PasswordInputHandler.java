package com.fenlefen.ant;

import org.apache.tools.ant.input.SecureInputHandler;

/** Reads the answer to an input request without showing the typed characters. */
public class PasswordInputHandler extends SecureInputHandler {
}
