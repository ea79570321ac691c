package com.fenlefen.common.xml.secure;

/**
 * Interface used to identify classes which are secure wrappers around a factory (classes that use the factory pattern). 
 * @param <T> The type of the factory.
 */
interface FactoryProxy<T>
{
    /**
     * @return Return the wrapped factory.
     */
    public T getImplementation();
}
