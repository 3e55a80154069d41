/*
 * Produces a long id for a given integer type.
 */
package com.telnevan;

public interface IIDGenerator {
	long generate(int type);
}
