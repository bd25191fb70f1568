/*
 * Empty public class with no fields or methods.
 */
package com.ixnenex.droidutils.api;

public class Tests {

}
