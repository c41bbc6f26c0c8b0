/*
 * Declares a public class with no members.
 */
package com.valrorio.aos.common;

public class Constants {

}
