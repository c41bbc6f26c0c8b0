/*
 * Defines an unchecked exception type with no fields, message or constructors.
 */
package com.valrorio.airrecorder;

/**
 * Extending RuntimeException means throwers need no throws clause.
 */
public class MaxExecutionsReachedException extends RuntimeException {
}
