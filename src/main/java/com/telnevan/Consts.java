/*
 * Provides UTF-8 as the CHARSET constant for text encoding.
 */
package com.telnevan;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Consts {
	public static final Charset CHARSET = StandardCharsets.UTF_8;
}
