/*
 * Holds one log definition read from an XML DOM node. The caller supplies the text ID and type,
 * and the constructor reads the log_id, cat_type and context_id attributes plus the log_text,
 * cat_text and log_params children. The type decides isFailure, which is true only for fail or
 * error. After construction the entry is read through getters, though the isFailure setters can
 * change the flag later.
 */
package com.fenlefen.log;

import com.fenlefen.common.util.XMLUtil;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LogEntry {
	
	/**
	 * Default context ID when the node has attributes but no context_id.
	 */
	static final String NO_CONTEXT = "##no_context##";

	public static final String LOG_ID_ATTRIBUTE = "log_id";
	public static final String LOG_TEXT_ID_ATTRIBUTE = "text_id";
	public static final String LOG_TYPE_ATTRIBUTE = "type";
	
	public static final String LOG_TEXT_ELEMENT = "log_text";
	public static final String CAT_TEXT_ELEMENT = "cat_text";

	public static final String CAT_TYPE_ATTRIBUTE = "cat_type";

	public static final String LOG_TYPE_FAIL = "fail";
	public static final String LOG_TYPE_ERROR = "error";

	public static final String CAT_TYPE_AUTHENTICATION = "authentication";
	public static final String CAT_TYPE_AUTHORIZATION = "authorization";
	public static final String CAT_TYPE_CONTENT_FILTERING = "contentfiltering";
	public static final String CAT_TYPE_INTEGRITY = "integrity";
	public static final String CAT_TYPE_UNKNOWN = "unknown";
	public static final String CAT_TYPE_LOOKUP = "lookup";
	
	
	private String textId;
	private String type;
	private Integer logId;
	private String catType;
	private String contextId;
	private String logText;
	private String catText;

	/**
	 * Starts empty, so getParamNames returns an empty array rather than null when no log_params
	 * child exists.
	 */
	String[] paramNames = new String[0];
	
	private boolean isFailure = false;
	
	public LogEntry(Node logEntryNode, String textId, String type)
	{
		this.textId = textId;
		this.type = type;
		
		// type must be non-null here, since isFailure(String) calls equals on it.
		isFailure(this.type);
		
		// Without attributes, logId, catType and contextId stay null; contextId falls back to
		// NO_CONTEXT only when attributes exist.
		if(logEntryNode.hasAttributes())
		{
			NamedNodeMap attrs = logEntryNode.getAttributes();
			logId = XMLUtil.getIntegerAttribute(attrs, LOG_ID_ATTRIBUTE);
			catType = XMLUtil.getAttribute(attrs, CAT_TYPE_ATTRIBUTE);
			contextId = XMLUtil.getAttribute(attrs, "context_id", NO_CONTEXT);	
		}

	    if (logEntryNode.hasChildNodes())
	    {
			NodeList children = logEntryNode.getChildNodes();
			for (int i = 0; i < children.getLength(); i++)
			{
    			Node node = (Node)children.item(i);
    			String name = node.getNodeName();
				if (name == null)
					continue;
    			// Unrecognised child names are ignored; a repeated log_text or cat_text child
    			// overwrites the earlier value.
    			if (name.equals(LOG_TEXT_ELEMENT))
    			{
    				logText = XMLUtil.getText(node);
    			}
    			else if (name.equals(CAT_TEXT_ELEMENT))
    			{
    				catText = XMLUtil.getText(node);
    			}
    			else if (name.equals("log_params"))
    			{
    				NodeList paramNodes = ((Node)node).getChildNodes();
    				ArrayList<String> paramNamesArr = new ArrayList<String>();
                    for (int j = 0; j < paramNodes.getLength(); j++)
                    {
                        Node paramNode = (Node)paramNodes.item(j);
                        // Reuses name for the inner loop; the outer branch has already been
                        // chosen, so this does not affect it.
                        name = paramNode.getNodeName();
        				if (name == null)
        					continue;
                        if (name.equals("log_param"))
                        {
                        	paramNamesArr.add(XMLUtil.getText(paramNode));
                        }
                    }
                    // A later log_params child replaces an earlier one's array. Example:
                    // log_params holding log_param a and log_param b gives [a, b].
                    paramNames = new String[paramNamesArr.size()];
                    for(int j=0; j<paramNamesArr.size(); j++)
                    	paramNames[j] = paramNamesArr.get(j);
    			}
			}
	    }
	}
	
	public Integer getLogId(){
		return logId;
	}
	
	public String getTextId()
	{
		return textId;
	}
	
	public String getType()
	{
		return type;
	}
	
	public String getLogText()
	{
		return logText;
	}
	
	public String getCategoryType()
	{
		return catType;
	}
	
	public String getCategoryText()
	{
		return catText;
	}	
	public String getContextId()
	{
		return contextId;
	}

	public String[] getParamNames()
	{
		// Returns the held array itself, so changes made by the caller are visible to this entry.
		return paramNames;
	}
	
	public boolean isFailure() {
		return isFailure;
	}

	/**
	 * The comparison is case-sensitive, so FAIL or Error does not count as a failure.
	 */
	public void isFailure(String type) {
		if( type.equals(LOG_TYPE_FAIL) || type.equals(LOG_TYPE_ERROR) )
	        isFailure(true);
		else
		    isFailure(false);
	}
	
	public void isFailure(boolean isFailure) {
		this.isFailure = isFailure;
	}
	/**
	 * Output is a newline, logId=logText, then CategoryType and Category lines and the text ID;
	 * null fields print as null.
	 */
	@Override
	public String toString() 
	{
		StringBuffer buf = new StringBuffer();
		buf.append("\n");
		buf.append(getLogId());
		buf.append("=");
		buf.append(getLogText());
		buf.append("\nCategoryType =");
		buf.append(getCategoryType());
		buf.append("\n");
		buf.append("\nCategory =");
		buf.append(getCategoryText());
		buf.append("\n");
		buf.append(getTextId());
		buf.append("\n");
		
		return buf.toString();
	}
}
