/*
 * Single-method contract for releasing what an object holds.
 */
package com.telnevan;

public interface IDisposable {
	public void dispose();
}
