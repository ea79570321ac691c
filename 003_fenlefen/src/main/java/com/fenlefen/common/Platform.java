/*
 * Reads os.name once when the class loads; getOSDir maps Windows to win32, Linux to Linux.x86_64
 * or Linux.i386 by whether os.arch contains "64", SunOS to a fixed name, and any other system to
 * win32.
 */
package com.fenlefen.common;

public final class Platform 
{
	public static final String OS_NAME = System.getProperty("os.name");
	public static final boolean WINDOWS = OS_NAME.startsWith("Windows");
	public static final boolean LINUX = OS_NAME.startsWith("Linux");
	public static final boolean SUN_OS = OS_NAME.startsWith("SunOS");

	public static final String getOSDir() {
        if (WINDOWS) {
            return "win32";
        }
		else if (LINUX) {
			if (System.getProperty("os.arch").indexOf("64") >= 0) {
				return "Linux.x86_64";
		}
			else {
				return "Linux.i386";
	}
		}
		else if (SUN_OS) {
			return "SunOS.sun4u-32";
	}

		return "win32";
        }
}
