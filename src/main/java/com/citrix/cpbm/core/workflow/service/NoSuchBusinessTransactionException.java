/*
 * A checked exception with no message or cause of its own.
 */
package com.citrix.cpbm.core.workflow.service;

public class NoSuchBusinessTransactionException extends Exception {

    private static final long serialVersionUID = 1L;
}
