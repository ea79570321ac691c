/*
 * Stand-in for com.axway.defence.errors.ValidationException of Axway's
 * "defence" library (not available): the error its validators report.
 */
package com.axway.defence.errors;

public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }
}
