/*
 * Provides one shared ServiceRegistry, created eagerly at class load and reached through
 * getInstance.
 */
package com.fenlefen.common.apiserver.service;

public class CoreServiceRegistry extends ServiceRegistry {
    private static final CoreServiceRegistry instance = new CoreServiceRegistry();

    private CoreServiceRegistry() {}

    public static CoreServiceRegistry getInstance() {
        return instance;
    }
}
