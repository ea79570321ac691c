/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.fenlefen.kps.storeImpl.cassandra;

public class FenlefenHClientFactory {
}
