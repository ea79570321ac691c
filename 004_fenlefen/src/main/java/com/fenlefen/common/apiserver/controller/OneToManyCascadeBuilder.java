/*
 * Collects cascaded operations in a list and hands out one composite operation that runs them on a
 * parent in the order they were added. A failing step stops the run only if it asks to abort on
 * error; otherwise the failure is traced and the next step runs.
 */
package com.fenlefen.common.apiserver.controller;

import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.List;

/**
 * Combines cascaded operations into one that runs each of them on the parent.
 * 
 * 
 * @param <T> source type from which cascades are done
 * 
 */

public class OneToManyCascadeBuilder<T> {
    
    private final List<CascadedOperation<T>> cascadedOperations = new ArrayList<>();
   
    
    /**
     * Returns the builder for chaining. build does not copy the list, so the composite runs
     * whatever operations the list holds when invoke is called.
     */
    public OneToManyCascadeBuilder<T> cascade(CascadedOperation<T> casc) {
        if( null == casc ) { 
            throw new NullPointerException("Cannot cascade null"); 
        }
	cascadedOperations.add(casc);
	return this;
    }
    
    public CascadedOperation<T> build()
    {
	return new CascadedOperation<T>() {
            private String toString(CascadedOperation<T> each) {
                return each.getClass().getSimpleName();
            }
            private String toString(T parent) {               
                return parent.getClass().getSimpleName()+" ["+parent.toString()+"]";
            }
            
	    @Override
	    public void invoke(T parent) throws Exception {
		if( null == parent ) { 
                    throw new NullPointerException("Cannot cascade null"); 
                }
		for (CascadedOperation<T> each : cascadedOperations) {
                    try {
                        each.invoke(parent);
                    } catch( Exception ex ) {
                        // An aborting step rethrows its original exception, and later steps never
                        // run.
                        if( each.isAbortOnError() ) {
                            throw ex;
                        }
                        Trace.error("Cascaded operation: " + toString(each) + " on "+toString(parent)+" failed", ex);
                    }
		}
	    }
	};
    }
}
