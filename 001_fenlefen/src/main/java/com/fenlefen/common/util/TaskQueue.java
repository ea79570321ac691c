/*
 * Blocking first-in first-out queue: put appends an item and wakes one waiting thread; get waits
 * while the queue is empty, then removes the oldest item.
 */
package com.fenlefen.common.util;

import java.util.ArrayList;
import java.util.List;

public class TaskQueue {
	private List<Object> taskList = new ArrayList<Object>();
	
	public synchronized void put(Object obj) {
		taskList.add(obj);
		notify(); 
	}
	
	public synchronized Object get() throws InterruptedException { 
		while (taskList.isEmpty()) { 
			wait(); 
		} 
		Object obj = taskList.remove(0);
		return obj; 
	}
}
