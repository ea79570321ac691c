package com.fenlefen.kps.json;

import java.util.LinkedHashMap;
import java.util.Map;

/** The KPS settings of one gateway instance, as the KPS admin API sends them. */
public class NodeConfigS {
	public String groupId;
	public String instanceId;
	/**
	 * Starts empty rather than null. Insertion order is kept when the settings are written out.
	 */
	public Map<String, Object> config = new LinkedHashMap<String, Object>();
}
