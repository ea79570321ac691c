/*
 * Decides whether MessageGenerator emits a template node; MessageGenerator sets the filter,
 * message and params first.
 */
package com.fenlefen.message.generator;

import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.Message;

public interface IncludeCondition {
  void setFilter(Filter f);
  void setMessage(Message m);
  boolean include();
  public void setParams(String params);

}
