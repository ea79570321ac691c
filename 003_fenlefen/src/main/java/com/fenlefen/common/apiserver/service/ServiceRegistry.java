package com.fenlefen.common.apiserver.service;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A simple-yet thread-safe registry for services implementing an interface.
 */
public class ServiceRegistry{
    /**
     * Keyed by the interface class, with the implementation as the value. ConcurrentHashMap
     * rejects null keys and values, so a null service or class throws NullPointerException.
     */
    private ConcurrentHashMap<Class<?>, Object> map = new ConcurrentHashMap<Class<?>, Object>();

    /**
     * Register a service implementing an interface.
     * @param service The service instance.
     * @param clazz The class representing the interface implemented by the service.
     * @param <T> The interface type.
     */
    public <T> void registerService(T service, Class<T> clazz){
        registerService(service, clazz, false);
    }


    /**
     * Register a service implementing an interface.
     * @param service The service instance.
     * @param clazz The class representing the interface implemented by the service.
     * @param onlyIfAbsent If set to true an IllegalArgumentException will be thrown if an object has already been registered under this class.
     * @param <T> The interface type.
     * @throws IllegalArgumentException if {@code onlyIfAbsent} was set and an object has already been registered under the class.
     */
    public <T> void registerService(T service, Class<T> clazz, boolean onlyIfAbsent) {
        if(onlyIfAbsent){
            // putIfAbsent checks and inserts in one atomic step. Of two concurrent registrations,
            // only one can succeed; the other throws.
            Object previouslyRegistered = map.putIfAbsent(clazz, service);
            if(previouslyRegistered != null)
                throw new IllegalArgumentException("Service was already registered");
        } else {
            // Replaces any service already registered under the same class, without notice.
            map.put(clazz, service);
        }
    }

    /**
     * Return the service registered for the interface represented by the {@link Class} supplied.
     * @param providerClass The class representing the interface whose implementation is being looked-up.
     * @param <T> The interface type.
     * @return The interface implementation or null if a service was never registered for that interface.
     */
    public <T> T getService(Class<T> providerClass) {
        // The cast holds because registerService accepts only a T paired with its Class<T>.
        return (T) map.get(providerClass);
    }

    /**
     * Unregister a service.
     * @param clazz The class representing the service interface.
     * @param <T> The interface type.
     */
    public <T> void unregisterService(Class<T> clazz){
        map.remove(clazz);
    }
}
