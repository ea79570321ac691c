/*
 * Returns the product name from a static property set, or the built-in default when the key is
 * absent.
 */
package com.fenlefen.common;

import java.util.Properties;

public class ProductInfo {
	private static String DEFAULT_PRODUCT_NAME="Fenlefen";
	static Properties props = new Properties ();
	public  static String  getProductName()
	{
		return props.getProperty("ProductName",DEFAULT_PRODUCT_NAME);
	}
}
