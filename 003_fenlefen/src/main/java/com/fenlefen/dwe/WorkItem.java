/*
 * Abstract Runnable base whose subclasses supply their work in run.
 */
package com.fenlefen.dwe;

public abstract class WorkItem implements Runnable {
  public abstract void run();
}
