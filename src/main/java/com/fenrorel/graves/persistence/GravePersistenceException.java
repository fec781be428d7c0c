/*
 * Checked exception for grave file load and save failures, with or without a cause.
 */
package com.fenrorel.graves.persistence;

public final class GravePersistenceException extends Exception {
    public GravePersistenceException(String message) {
        super(message);
    }

    public GravePersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
