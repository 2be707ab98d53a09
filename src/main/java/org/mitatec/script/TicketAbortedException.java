/*
 * Unchecked exception with no fields, message or constructors of its own.
 */
package org.mitatec.script;

public class TicketAbortedException extends RuntimeException {

}
