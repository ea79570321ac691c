package com.fenlefen.alert;

/**
 * The <code>AlertUIEntity</code> is an interface that is implemented by the entity bean 
 * displayed in the admin. Every alert component *must* provide an implementation of this
 * interface that resides in the GUI module.
 * 
 * 
 */
public interface AlertUIEntity {

	/*
	 * Returns the Gateway type of this alert ui (ie: the type of the alert system).
	 */
	public String getType();
	
	/*
	 * Returns the name of the image for this AlertUI entity.
	 */
	public String getRegisteredImageName();
	
	/*
	 * Returns the menu text displayed for this AlertUI entity.
	 */
	public String getMenuText();
	
}
