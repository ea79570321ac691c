package com.fenlefen.alert;

/**
 * This interface must be implemented by any alert component. It describes a complete alert component.
 *
 * 
 */
public interface AlertInterface {

	/**
	 * This method must return the a string that represents the resource id of this alert. 
	 * 
	 * @return A string that represents the resourceID for this alert. Cannot be <code>null</code>.
	 */
	public String getResourceID();
	
	/**
	 * @return The class of this alerts processor. Cannot be <code>null</code>.
	 * 
	 * @throws ClassNotFoundException
	 */
	public Class<?> getProcessor() throws ClassNotFoundException;
	
	/**
	 * @return The <code>AlertUIEntity</code> bean. Can be <code>null</code> if this alert doesn't have a specific bean instance. If <code>null</code>
	 * 			is returned, a default bean instance will be provided by the Administration system. 
	 * @throws ClassNotFoundException
	 */
	public Class<? extends AlertUIEntity> getUI() throws ClassNotFoundException;
	
}
