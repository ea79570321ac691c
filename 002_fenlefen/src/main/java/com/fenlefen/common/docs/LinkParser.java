/*
 * Cuts a link containing ".html" down to the bare page name, e.g. "docs/a/intro.html#top" becomes
 * "intro"; null gives "" and other links pass through unchanged.
 */
package com.fenlefen.common.docs;

public class LinkParser
{
	
	public String convertLink(String link)
	{
		if (link == null)
			return "";
			
		String newLink = new String();
		
		if (link.indexOf(".html") != -1)
		{
			// strip head and file extension
			if (link.lastIndexOf('/') != -1)
				newLink=link.substring(link.lastIndexOf('/')+1, link.indexOf(".html"));
			else
				newLink=link.substring(0,link.indexOf(".html"));
			return newLink;
		}
		else
			return link;
	}
}
