/*
 * Holds the message being tested and a parameter list parsed from one comma-separated string, for
 * include conditions to use.
 */
package com.fenlefen.message.generator;

import com.fenlefen.circuit.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public abstract  class BaseIncludeCondition implements IncludeCondition {

  protected Message m;
  protected List<String> params = new ArrayList<>();

  public void setMessage(Message m) {
    this.m = m;
  }
  public void setParams(String paramList) {
    // For example, "a, b,,c" yields a, b and c, and repeated calls append to the list.
    StringTokenizer tokenizer = new StringTokenizer(paramList, ",");

    while (tokenizer.hasMoreTokens()) {
        // Get the next token
        String token = tokenizer.nextToken();
        params.add(token.trim());
    }
  }
}
