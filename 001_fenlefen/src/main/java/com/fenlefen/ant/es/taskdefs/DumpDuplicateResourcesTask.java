/*
 * Finds Schema entities whose XML content is the same once normalized. execute walks the
 * WebServiceRepository entities under the store root, then their nested groups, then their web
 * services, and processSchemas files each schema in the xsds map under the MD5 hex digest of its
 * canonical bytes. The visited set is shared by the whole walk and aborts the run if any schema is
 * reached twice. Only after the walk are the tallies written, to the trace log grouped by repeat
 * count and to Schemas.csv in the working directory.
 */
package com.fenlefen.ant.es.taskdefs;

import com.fenlefen.common.xml.XmlParserCache;
import com.fenlefen.common.xml.XmlTransformerCache;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.UnknownTypeException;
import com.fenlefen.security.util.CryptoUtils;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.xml.security.c14n.implementations.Canonicalizer20010315WithComments;
import org.w3c.dom.Document;

public class DumpDuplicateResourcesTask extends ESTask {

	String fieldName = null;

	/**
	 * Compiled once per class load and shared by every task instance. If loading fails, the error
	 * is only traced and the field stays null, so processXSD returns null and every schema is
	 * skipped.
	 */
	private static Templates stylesheet = null;
	static {
		try {
			TransformerFactory factory = XmlTransformerCache.getFactory();
			URL url = new java.io.File(com.fenlefen.common.Config.getVDir("VINSTDIR"), "samples/stylesheets/remove_includes_and_imports.xsl").toURI().toURL();
			Source source = new StreamSource(url.openStream());
			stylesheet = factory.newTemplates(source);
		} catch (IOException e) {
			Trace.error(e);
		} catch (TransformerConfigurationException e) {
			Trace.error(e);
		}
	}
	
	boolean removeImports = true;
	boolean removeIncludes = true;	

	// Records already seen entities.
	Set<ESPK> visited = new HashSet<ESPK>(); 
		
	// Lists discovered WSDLs and XSDs
	HashMap<String, ResourceCount> wsdls = new HashMap<String, ResourceCount>();
	/**
	 * A schema shares an entry with another only when their canonical bytes give the same MD5
	 * digest.
	 */
	HashMap<String, ResourceCount> xsds = new HashMap<String, ResourceCount>();
	HashMap<String, ResourceCount> xslt = new HashMap<String, ResourceCount>();
	
	public DumpDuplicateResourcesTask() {
	}

	/**
	 * Execution hook.
	 */
	public void execute() throws BuildException {
		EntityStore es = getStore();
		if (es == null) {
			throw new BuildException("Not connected to entitystore");
		}
		try {
			EntityType webServiceRepositoryType = es.getTypeForName("WebServiceRepository");
			Collection<ESPK> repositories = es.listChildren(es.getRootPK(), webServiceRepositoryType);
			Iterator<ESPK> itr = repositories.iterator();
			while (itr.hasNext()) {
				ESPK repositoryPK = itr.next();
				processWebServiceGroups(repositoryPK,es);
			}
			// Both reports read the xsds map that the walk above filled. With level 2, the trace
			// report prints only when the trace level is at least 2.
			outputResources("Schemas", xsds,2);
			outputResourcesCSV("Schemas", xsds,2);
		} catch (Exception e) {
			log(e.getMessage(), Project.MSG_ERR);
			if (isFailOnError()) {
				throw new BuildException(e);
			}
		}
	}
	
	private void outputResourcesCSV(String name,
			HashMap<String, ResourceCount> resources, int level) {
		try {
			// The file is opened without append, so each run replaces the previous Schemas.csv.
			FileOutputStream out = new FileOutputStream(name+".csv",false);
			try {
				System.out.println("Writing to : "+name+".csv");
				// Whole lines go into a TreeSet, which sorts rows by their text, so by id first.
				TreeSet desc = new TreeSet();
				Collection<String> responseKeys = resources.keySet();
				Iterator<String> valueIterator = responseKeys.iterator();
				while (valueIterator.hasNext()) {
					String key = valueIterator.next();
					ResourceCount resource = resources.get(key);
					// Each row holds id, count, size, total and digest.
					StringBuffer line = new StringBuffer();
					line.append(resource.id);					
					line.append(", ");					
					line.append(resource.count);
					line.append(", ");
					line.append(resource.size);
					line.append(", ");
					line.append(resource.getTotal());
					line.append(", ");
					line.append(key);
					line.append("\r\n");
					desc.add(line.toString());
				}
				valueIterator = desc.iterator();
				while (valueIterator.hasNext()) {
					String s = valueIterator.next();
					out.write(s.getBytes());
				}
				out.flush();
				out.close();
			} finally {
				if (out!=null) {
					out.close();
				}
			}
		} catch (Exception e) {
			log(e.getMessage(), Project.MSG_ERR);
			if (isFailOnError()) {
				throw new BuildException(e);
			}
		}
	}
	
	private void outputResources(String name,
			HashMap<String, ResourceCount> resources, int level) {
		if (Trace.getLevel()<level) {
			return;
		}
		Trace.trace(name+" {",level);
		Trace.indentEnter();
		try {
			Collection<ResourceCount> values = resources.values();
			Iterator<ResourceCount> valueIterator = values.iterator();
			// Inverts the tallies into repeat count mapped to ids. For example, two distinct
			// schemas each found twice print as "Repeated 2 times (2 items)". Groups come out in
			// HashMap order, not sorted.
			HashMap<Integer,ArrayList<String>> counts = new HashMap<Integer,ArrayList<String>>();
			
			while (valueIterator.hasNext()) {
				ResourceCount resource = valueIterator.next();
				ArrayList<String> ids = counts.get(new Integer(resource.getCount()));
				
				if (ids==null) {
					// create it
					ids = new ArrayList<String>();
					counts.put(new Integer(resource.getCount()),ids);
				}
				ids.add(resource.getId());
			}
			Set<Integer> results = counts.keySet();
			Iterator<Integer> countIterator = results.iterator();
			while (countIterator.hasNext()) {
				Integer count = countIterator.next();
				ArrayList<String> ids = counts.get(count);
				Trace.trace("Repeated "+count+" times ("+ids.size()+" items) {",level);
				Trace.indentEnter();
				
				try {
					for (int i=0; i<ids.size(); i++) {
						Trace.trace(ids.get(i),level);
					}
				} finally {
					Trace.indentLeave();
					Trace.trace("}",level);
				}
			}
		} finally {
			Trace.indentLeave();
			Trace.trace("}",level);
		}
		
	}

	/**
	 * Depth-first: a group's own web services are processed before its child groups are recursed
	 * into.
	 */
	public void processWebServiceGroups(ESPK parent,EntityStore es)
			throws UnknownTypeException, EntityStoreException {
		EntityType webServiceGroupType = es.getTypeForName("WebServiceGroup");
		Collection<ESPK> webServiceGroups = es.listChildren(parent,webServiceGroupType);
		Iterator<ESPK> itr = webServiceGroups.iterator();
		while (itr.hasNext()) {
			ESPK webServiceGroupPK = itr.next();
			processWebServiceGroup(webServiceGroupPK,es);
			processWebServiceGroups(webServiceGroupPK,es);
		}
	}

	/**
	 * Recursing with each WebService as the parent means WebService entities nested under a
	 * WebService are visited too.
	 */
	public void processWebServiceGroup(ESPK parent,EntityStore es)
			throws UnknownTypeException, EntityStoreException {
		EntityType webServiceType = es.getTypeForName("WebService");
		Collection<ESPK> webServices = es.listChildren(parent,webServiceType);
		Iterator<ESPK> itr = webServices.iterator();
		while (itr.hasNext()) {
			ESPK webServicePK = itr.next();
			processSchemas(webServicePK, es);
			processWebServiceGroup(webServicePK, es);
		}
	}

	public void processSchemas(ESPK parent, EntityStore es)
			throws UnknownTypeException, EntityStoreException {
		EntityType schemaType = es.getTypeForName("Schema");
		Collection<ESPK> kids = es.listChildren(parent, schemaType);
		Iterator<ESPK> itr = kids.iterator();
		while (itr.hasNext()) {
			ESPK pk = itr.next();
			// A schema reachable through two parents throws, which ends the whole walk rather than
			// skipping the repeat.
			if (visited.contains(pk)) {
				throw new RuntimeException("Schema "+pk+" seen before...");
			}
			visited.add(pk);
			Entity schema = es.getEntity(pk);
			byte[] contents = processXSD(schema.getStringValue("contents"));
			// Schemas that fail to parse, transform or canonicalize are left out of every count.
			if (contents==null) {
				continue;
			}
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				String digest = CryptoUtils.toHex(md.digest(contents));
				ResourceCount count = null;
				// The first schema with a given digest fixes the entry's URL and size. Later
				// matches only raise the count, so a count of 1 means the content is unique.
				if (!xsds.containsKey(digest)) {
					count = new ResourceCount(schema.getStringValue("URL"));
					count.setSize(contents.length);
					xsds.put(digest,count);
				} else {
					count = xsds.get(digest);
				}
				count.incrementCount();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Return the canonicalized format of the payload.
	 */
	private byte[] processXSD(String contents) {
		try {
			// The text is parsed to a DOM, run through the shared stylesheet with indented output,
			// and then canonicalized with C14N keeping comments. Documents that differ only in
			// what C14N normalizes, such as attribute order, therefore give the same bytes.
			Document other = XmlParserCache.getDocument(XmlParserCache.getSource(contents));
			
			DOMSource source = new DOMSource(other);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        // A new Transformer is made for each call, because only the Templates object is meant
	        // to be shared.
	        Transformer transformer = stylesheet.newTransformer();
	        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	        transformer.transform(source, new StreamResult(baos));
	        Canonicalizer20010315WithComments cano = new Canonicalizer20010315WithComments();
	        return cano.engineCanonicalize(baos.toByteArray());
		} catch (Exception exp) {
			Trace.error(exp);
			return null;
		}
	}
		
	public boolean isRemoveImports() {
		return removeImports;
	}

	public void setRemoveImports(boolean removeImports) {
		this.removeImports = removeImports;
	}

	public boolean isRemoveIncludes() {
		return removeIncludes;
	}

	public void setRemoveIncludes(boolean removeIncludes) {
		this.removeIncludes = removeIncludes;
	}
	
	/**
	 * Tally for one digest: id is the URL of the first matching schema, size is its canonical byte
	 * length, and count is how many schemas matched.
	 */
	class ResourceCount {
		
		String id;
		long size = 0;
		int count = 0;
		
		public ResourceCount(String id) {
			this.id = id;
			Trace.debug("Created resource: "+id);
		}
		
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public int getCount() {
			return count;
		}
		public void setCount(int count) {
			this.count = count;
		}
		
		public void incrementCount() {
			this.count ++;
		}

		public long getSize() {
			return size;
		}

		public void setSize(long size) {
			this.size = size;
		}
		
		/**
		 * Bytes used by all copies, for example 500 bytes times 4 copies gives 2000.
		 */
		public long getTotal() {
			return size * count;
		}
	}
}
