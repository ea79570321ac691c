package com.fenlefen.common.apiserver.controller;

/**
 * Operation invoked on a related object when cascading.
 * @param <T> type of the object the operation is invoked on
 */
public abstract class CascadedOperation<T> {

    public abstract void invoke(T arg) throws Exception;

    /**
     * False unless a subclass overrides it to ask that the cascade stop on error.
     */
    public boolean isAbortOnError(){
        return false;
    }
}
