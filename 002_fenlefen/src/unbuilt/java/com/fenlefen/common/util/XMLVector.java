package com.fenlefen.common.util;

import java.util.Vector;

/**
 * Keeps (xid, contents) pairs in insertion order.
 */
public class XMLVector
{
	// vector holding pairs of xml tags
	// and their contents
	
	Vector xml_vector;
	int vector_size = 0;
	
	 String xid = "";
	 String content = "";
	 VectorNode xmlContent;
	
	 /**
	  * XMLVector constructor.
	  * initialise an empty XMLVector instance 
	  * 
	  */
	 
	public XMLVector()
	{
		// create an instance of a
		// java vector
		// for storing xml file contents

		xml_vector = new Vector();
		
	}

	public void addElement(String data1, String data2)
	{
		// add tag and its contents to
		// vector
		
		xid = data1;
		// These fields only hold the most recently added pair.
		content = data2;
		xmlContent = new VectorNode(xid, content);
 	    xml_vector.addElement(xmlContent);
	}

	public String[] getElement(int element)
	{
		// retrieve element from
		// xml vector

		vector_size = xml_vector.size();
		// The third slot is always left null. An index at or past the size returns null, while a
		// negative one throws.
		String[] array = new String[3];

		if(vector_size > element)
		{
			VectorNode retrieve = (VectorNode)xml_vector.elementAt(element);

			array[0] = retrieve.xid;
			array[1] = retrieve.contents;

		}
		else
		{
			array = null;
		}
		return array;
	}

	public int xmlVectorSize()
	{
		// return size of xml vector

		return xml_vector.size();
	}

	/**
	 * Being an inner class, each node keeps a reference to its XMLVector.
	 */
	public class VectorNode
	{
		// inner class to hold
		// xml tags and their contents
		// within the xml vector
		
		String xid = "";
		String attribute = "";
		String contents = "";
	
		public VectorNode(String data, String data2)
		{
			// class constructor to save the
			// value of a given tag and its contents

			xid = data;
			contents = data2;
		}
	}

}
