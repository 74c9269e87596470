/*
 * Holds the library's version name as one compile-time string constant.
 */
package com;

public class VerisonClass {
	public static final String VERSION_NAME = "2.9.7";
}
