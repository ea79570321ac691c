/*
 * Prompts the user for a value during the build and stores the answer in a new project property.
 * The prompt is the message attribute plus any nested text, a default hint, and, when validargs is
 * given, a comma-separated list of allowed answers. The input handler class is loaded by name: an
 * echoing one when visible is unset or "true", a password one otherwise. Trimming and the default
 * value are applied to the answer before the property is set.
 */
package com.fenlefen.ant.es.taskdefs;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.input.InputHandler;
import org.apache.tools.ant.input.InputRequest;
import org.apache.tools.ant.input.MultipleChoiceInputRequest;
import org.apache.tools.ant.util.StringUtils;

public class InputTask extends Task {
    private String validargs = null;
    private String message = "";
    private String addproperty = null;
    private String defaultvalue = null;
    private String visible = null;
    /**
     * setTrim stores this upper-cased, so "true", "Yes" or "1" all turn trimming on in execute.
     */
    private String trim = "FALSE";

    public void setValidargs(String s) {
        validargs = s;
    }

    public void setAddproperty(String addproperty)
    {
        this.addproperty = addproperty;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setDefaultvalue(String defaultvalue)
    {
        this.defaultvalue = defaultvalue;
    }

    public void addText(String msg) {
        // Property references in nested text are expanded before the text is appended to the
        // message.
        message += getProject().replaceProperties(msg);
    }

    public void setVisible(String visible)
    {
    	this.visible=visible;
    }

    public String getVisible()
    {
    	return visible;
    }

    public String getTrim() {
      return trim;
    }

    public void setTrim(String trim)
    {
      this.trim = trim.toUpperCase();
    }

    public void execute() throws BuildException
    {
        // question is not asked if property is already set
        if (addproperty != null &&
             getProject().getProperty(addproperty) != null) {
            log("skipping " + getTaskName()
                + " as property " + addproperty
                + " has already been set.");
            return;
        }

        InputHandler handler = createInputHandler(getProject());
        InputRequest request = null;
        if (defaultvalue != null) {
          message += "(def: " + defaultvalue + ")";
        }
        if (validargs != null) {
            // Splitting on commas turns "yes,no" into the choices yes and no, which the
            // multiple-choice request checks each answer against.
            request = new MultipleChoiceInputRequest(message,
                                                     StringUtils.split(validargs, ','));
        } else {
            request = new InputRequest(message);
        }

        handler.handleInput(request);

        String value = request.getInput();
        
        if (value != null && (trim.equals("TRUE") || trim.equals("YES") || trim.equals("1"))) {
          value=value.trim();
        }
        
        // A blank answer falls back to the default value when one is set, even an answer of only
        // spaces with trimming off.
        if ((value == null || value.trim().length() == 0) && (defaultvalue != null)) {
            value = defaultvalue;
        } 
        
        if (addproperty != null && value != null) {
            // setNewProperty leaves a property that is already set unchanged.
            getProject().setNewProperty(addproperty, value);
        }
    }

    private InputHandler createInputHandler(Project project) throws BuildException
    {
        InputHandler handler = null;
        // A missing visible attribute counts as "true"; any value other than exactly "true"
        // selects the password handler.
        if (this.visible==null) this.visible = "true";
        try {
        	String handlerClass = "com.fenlefen.ant.EchoInputHandler";
        	if (!this.visible.equals("true")) {
        		handlerClass = "com.fenlefen.ant.PasswordInputHandler";
        	}
            handler = (InputHandler) (Class.forName(handlerClass).newInstance());
            // Gives the handler the project, as Ant does for the components it creates.
            project.setProjectReference(handler);
        } catch (ClassCastException cce) {
            throw new BuildException(cce);
        } catch (Exception e) {
            throw new BuildException(e);
        }
        return handler;
    }

}
