/*
 * Holds a mutable column and row pair, both starting at zero.
 */
package com.pelravel.pmcontrol;

public class KeyBoardColRow {

	public int col = 0;
	public int row = 0;
	
}
