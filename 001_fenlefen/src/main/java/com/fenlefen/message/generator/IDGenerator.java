/*
 * Yields a fresh identifier text on each call; the filter passed to setFilter is ignored.
 */
package com.fenlefen.message.generator;

import com.fenlefen.circuit.Filter;

public class IDGenerator extends ValueCalculator {

  @Override
  public void setFilter(Filter f) {
      
  }

  @Override
  public TextNodeValue getValue() {

    return new TextNodeValue(com.fenlefen.common.util.IDGenerator.getSingleID());
  }

}
