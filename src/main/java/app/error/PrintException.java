/*
 * Declares a checked exception that carries no message or fields of its own.
 */
package app.error;

public final class PrintException extends Exception {}
