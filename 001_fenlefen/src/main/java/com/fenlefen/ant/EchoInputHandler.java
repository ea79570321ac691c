package com.fenlefen.ant;

import org.apache.tools.ant.input.DefaultInputHandler;

/** Reads the answer to an input request with the typed characters shown. */
public class EchoInputHandler extends DefaultInputHandler {
}
