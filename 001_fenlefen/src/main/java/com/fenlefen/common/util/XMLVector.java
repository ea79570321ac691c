package com.fenlefen.common.util;

import java.util.Vector;

/*
 * stub vector used to store XML data.
 */

public class XMLVector {
	
	Vector<VectorNode> xml_vector = new Vector<>();
	int vector_size = 0;
	String xid = "";
	String content = "";
	
	//define an XMLContent object
	VectorNode xmlContent;
	
	
	// default constructor
	public XMLVector() {
		
	}
	
	/**
	 * Each call appends a new node. The xid and content fields keep only the values from the
	 * latest call.
	 */
	public void addElement(String data1, String data2){
	
		xid = data1;
		content = data2;
		
		xmlContent = new VectorNode(xid, content);
		xml_vector.addElement(xmlContent); 
	}
	
	// retrieve the xid and contents of the element at the given index, or null if out of range
	public String[] getElement(int element) {
		
		vector_size = xml_vector.size();
		// Only slots 0 and 1 are filled; slot 2 is always null.
		String[] array = new String[3];
		
		// Only an index at or beyond the size gives null. A negative index reaches elementAt,
		// which throws.
		if(vector_size > element){
			VectorNode retrieve = xml_vector.elementAt(element);
			array[0] = retrieve.xid;
			array[1] = retrieve.contents;		

		} else {
			array = null;
		}
		
		return array;
	}
	
	//return the current vector size
	public int xmlVectorSize(){
		return xml_vector.size();
	}
	
	// xmlContent object
	public class VectorNode {
		
		String xid = "";
		String attribute = "";
		String contents = "";
		
		/* 
		 * The idea behind this is that each xml_vector object will have at least two values
		 * 	- xid(xml document id)
		 * 	- contents(contains the tagName, attributes, tagValue) 
		 * 
		 * Examples:
		 *  xid = "XML_1"
		 *  contents = "<data salary="124000" startdate="100444">300 billion dollars</data>"
		 */

		
		public VectorNode(String data, String data2) {
			xid = data;
			contents = data2;
		}
	}

}
