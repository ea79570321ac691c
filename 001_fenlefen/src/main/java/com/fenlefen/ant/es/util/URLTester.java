/*
 * Two console demos: one rebuilds a URL from a "host:port" string while keeping the original path
 * and query; the other prints the first JSESSIONID value from a cookie string.
 */
package com.fenlefen.ant.es.util;

import java.net.URL;

public class URLTester {

	public static void main1(String[] args) {

		String hostName = "gateway-host.example:80";

		String location = "http://portal-host.example:82/portal/dt?x=y";

		try {
			URL url = new URL(location);

			String host = hostName;
			int port = 8080;

			// Without a colon the port stays 8080; here host becomes "gateway-host.example" and
			// port 80.
			if (hostName.contains(":")) {
				String values[] = hostName.split(":");
				host = values[0];
				port = Integer.parseInt(values[1]);
			}

			URL newURL = new URL("http", host, port, url.getFile());
			System.out.println("URL is " + newURL);

		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
	
	
	public static void main(String[] args) {
		String cookie = "JROUTE=LuxVjNZgN82NS-o-.LuxVjNZgN82NS-o-; JSESSIONID=962d8d113606c0f113a5f5966ada;";
		String[] values = cookie.split(";");
		
		if(values != null) {
			
			for(int i=0; i<values.length; i++) {
				String value = values[i];
				// Trimming drops the space left after each semicolon, so startsWith can match.
				value = value.trim();
				
				if(value.startsWith("JSESSIONID")) {
					String []ss = value.split("=");
					String jsessionID = ss[1];
					System.out.println(jsessionID);
					return;
				}
				
			}
			
			
		}
	}
	
}
