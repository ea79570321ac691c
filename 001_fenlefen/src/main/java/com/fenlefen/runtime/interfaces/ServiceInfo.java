package com.fenlefen.runtime.interfaces;

/**
 * Who the running gateway is: its title and the domain and group it belongs to.
 */
public interface ServiceInfo {

	public String getTitle();

	public String getDomainID();

	public String getGroupID();

	public String getGroupName();
}
