package com.fenlefen.store.user;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a group of users.
 */
public class Group extends Identity {
	/**
	 * Member references
	 */
	private Collection<ESPK> memberKeys = null;
	/**
	 * Map of cached member 'name -> User' references
	 */
	private Map<String, User> memberMap = null;

	/**
	 * Constructor
	 * 
	 * @param userGroup
	 */
	public Group(Entity userGroup) {
		super(userGroup);
		// Member references are read once, here. memberMap starts empty, so isMember is false
		// until addMember has run.
		memberKeys = entity.getReferences("member");
		memberMap = new HashMap<String, User>();
	}

	public Collection<ESPK> getMemberKeys() {
		return memberKeys;
	}

	public boolean isMember(String userName) {
		return memberMap.containsKey(userName);
	}

	public void addMember(User user) {
		// Null users are ignored. A user whose name is already present replaces the earlier entry.
		if (null != user) {
			memberMap.put(user.getName(), user);
		}
	}
}
