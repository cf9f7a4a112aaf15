/*
 * Maps a keypad of 2, 4, 6 or 8 keys, plus an under-bed-light flag and a vibrate flag, to a grid
 * of button images and key codes. Callers first turn the two flags into a state with
 * checkStateWithUnderBedLight. They then use that state and the key count to get the grid size,
 * the cell count, and each cell's image path, pressed image path or key code. The state and key
 * count pick one of sixteen static tables. Every table holds exactly columns times rows entries,
 * laid out row by row, and a null entry marks an empty cell.
 */
package com.pelravel.pmcontrol;

import com.rentebex.xlib.XLog;

public class KeyBoardSource {
	/**
	 * The four state values are the switch cases used by every lookup method; any other value
	 * makes the lookups return 0, null or an unset grid.
	 */
	public static final int kKeyBoardStateNormal = 0;
	public static final int kKeyBoardStateUnderBedLight =1;
	public static final int kKeyBoardStateVibrate = 2;
	public static final int kKeyBoardStateBothUnderBedLightAndVibrate = 3;
	
	
	/**
	 * Each table is a row-major grid, as wide as columnsRowsForKeyNumber says; the first two cells
	 * of every table come from names ending in 0x12 and 0x13.
	 */
	static public final String []gKey2 = { "new_button_0x12.png" ,"new_button_0x13.png"};
	/**
	 * The null entry fills the fourth cell of the 2 by 2 grid, so imageNameForKeyNumber returns
	 * null there and codeForKeyNumber returns 0.
	 */
	static public final String []gKey2UnderBedLight = {"new_button_0x12.png" ,"new_button_0x13.png","new_button_0x70.png", null};
	
	static public final String []gKey2Vibrate = {"new_button_0x12.png" ,"new_button_0x13.png","new_button_0x60.png" ,"new_button_0x61.png" ,
		"new_button_0x62.png" , "new_button_0x63.png" };
	static public final String []gKey2BothUnderBedLightVibrate = {"new_button_0x12.png" ,"new_button_0x13.png","new_button_0x64.png" ,
				"new_button_0x65.png" , "new_button_0x70.png" , null };
	static public final String []gKey4 = {"new_button_type2_0x12.png" , "new_button_type2_0x13.png" ,
		"new_button_0x22.png","new_button_0x23.png","new_button_0x50.png" ,"new_button_0x51.png" };
	static public final String []gKey4UnderBedLight = {"new_button_type2_0x12.png" , "new_button_type2_0x13.png" , 
				"new_button_0x22.png","new_button_0x23.png","new_button_0x70.png" ,"new_button_0x51.png" }; 
	/**
	 * Names containing "small" are later placed under the small_new_buttons folder instead of
	 * directly under new_buttons.
	 */
	static public final String []gKey4Vibrate = {"small_new_button_type2_0x12.png" , "small_new_button_type2_0x13.png" , "small_new_button_0x22.png","small_new_button_0x23.png",
		"small_new_button_0x60.png" ,"small_new_button_0x61.png" ,"small_new_button_0x62.png" ,"small_new_button_0x63.png" };
	static public final String []gKey4BothUnderBedLightVibrate = {"small_new_button_type2_0x12.png" , "small_new_button_type2_0x13.png" ,"small_new_button_0x22.png","small_new_button_0x23.png",
			"small_new_button_0x70.png" ,"small_new_button_0x51.png", "small_new_button_0x64.png" ,"small_new_button_0x65.png" };

 	static public final String []gKey6 = {"small_new_button_type2_0x12.png" , "small_new_button_type2_0x13.png" , "small_new_button_0x22.png","small_new_button_0x23.png"
	,"small_new_button_0x32.png","small_new_button_0x33.png","small_new_button_0x54.png" ,"small_new_button_0x55.png"  }; 
 	static public final String []gKey6UnderBedLight = {"small_new_button_type2_0x12.png" , "small_new_button_type2_0x13.png" , "small_new_button_0x22.png","small_new_button_0x23.png"
 		,"small_new_button_0x32.png","small_new_button_0x33.png","small_new_button_0x70.png" ,"small_new_button_0x54.png"  };
 	/**
 	 * In the three-column layouts the third cell of each row holds the extra button, so the keys
 	 * shift compared with the two-column gKey6.
 	 */
 	static public final String []gKey6Vibrate = {"small_new_button_type2_0x12.png" , "small_new_button_type2_0x13.png"  ,"small_new_button_0x60.png",
 			"small_new_button_0x22.png","small_new_button_0x23.png","small_new_button_0x61.png","small_new_button_0x32.png","small_new_button_0x33.png","small_new_button_0x62.png",
 			"small_new_button_0x54.png" ,"small_new_button_0x55.png" ,"small_new_button_0x63.png"  };
 	static public final String []gKey6BothUnderBedLightVibrate = {"small_new_button_type2_0x12.png" , "small_new_button_type2_0x13.png" ,"small_new_button_0x64.png",
 			"small_new_button_0x22.png","small_new_button_0x23.png" ,"small_new_button_0x65.png" ,"small_new_button_0x32.png","small_new_button_0x33.png","small_new_button_0x70.png" ,
 			"small_new_button_0x54.png" ,"small_new_button_0x55.png", null  };
 	
	static public final String []gKey8 = {"small_new_button_type2_0x12.png" , "small_new_button_type2_0x13.png" , "small_new_button_0x22.png","small_new_button_0x23.png"
		,"small_new_button_0x50.png","small_new_button_0x51.png" ,"small_new_button_0x52.png" , "small_new_button_0x53.png"  };
	static public final String []gKey8UnderBedLight = {"small_new_button_type2_0x12.png" , "small_new_button_type2_0x13.png",
			"small_new_button_0x70.png",  "small_new_button_0x22.png","small_new_button_0x23.png" ,null,
			"small_new_button_0x50.png","small_new_button_0x51.png" ,null, "small_new_button_0x52.png" , "small_new_button_0x53.png", null  };
	static public final String []gKey8Vibrate = {"small_new_button_type2_0x12.png" , "small_new_button_type2_0x13.png" ,"small_new_button_0x60.png", "small_new_button_0x22.png","small_new_button_0x23.png",
			"small_new_button_0x61.png","small_new_button_0x50.png","small_new_button_0x51.png" ,"small_new_button_0x62.png", "small_new_button_0x52.png" , "small_new_button_0x53.png" ,
			"small_new_button_0x63.png"  };
	static public final String []gKey8BothUnderBedLightVibrate = {"small_new_button_type2_0x12.png" , "small_new_button_type2_0x13.png" ,"small_new_button_0x64.png",
			"small_new_button_0x22.png","small_new_button_0x23.png","small_new_button_0x65.png","small_new_button_0x50.png","small_new_button_0x51.png" ,
			"small_new_button_0x70.png", "small_new_button_0x52.png" , "small_new_button_0x53.png", null  };
	
	
	
	/**
	 * Lazily created shared instance; the class keeps no per-instance state, so every caller of
	 * defaultSrc gets the same object.
	 */
	private static KeyBoardSource gSrc = null;
	private KeyBoardSource() {
	}
	
	public static KeyBoardSource defaultSrc() {
		if (gSrc==null)
			gSrc = new KeyBoardSource();
		return gSrc;
	}
	
	/**
	 * Only 2, 4, 6 and 8 have tables; for any other count the lookup methods below return 0, null
	 * or an unset grid.
	 */
	public boolean supported(int nKeys) {
		boolean bSupported = false;
		if (2==nKeys || 4== nKeys || 6 == nKeys || 8 == nKeys)
			bSupported = true;
		return bSupported;
	}
	
	/**
	 * Both flags win over either one alone; with neither set the result stays
	 * kKeyBoardStateNormal.
	 */
	public int checkStateWithUnderBedLight(boolean bUnderBedLight, boolean bVibrate) {
		int nState =KeyBoardSource.kKeyBoardStateNormal;
		if (bUnderBedLight && bVibrate) {
			nState = KeyBoardSource.kKeyBoardStateBothUnderBedLightAndVibrate;
		} else 	if (bUnderBedLight) {
			nState = KeyBoardSource.kKeyBoardStateUnderBedLight;
		} else
			if (bVibrate) {
				nState = KeyBoardSource.kKeyBoardStateVibrate;
			}
		return nState;
	}
	
	/**
	 * Returns the length of the table chosen by key count and state, null cells included; for
	 * example 6 keys with vibrate gives 12. An unknown count or state gives 0.
	 */
	public int  itemsForKeyNumber(int nKeys , int nState) {
		int nCount = 0;
		if (2 == nKeys) {
			switch (nState) {
			case kKeyBoardStateNormal:
				nCount = this.gKey2.length;
				break;
			case kKeyBoardStateUnderBedLight:
				nCount = this.gKey2UnderBedLight.length;
				break;
			case kKeyBoardStateVibrate:
				nCount = this.gKey2Vibrate.length;
				break;
			case kKeyBoardStateBothUnderBedLightAndVibrate:
				nCount = this.gKey2BothUnderBedLightVibrate.length;
				break;
			}
		} else if (4 == nKeys) {
			switch (nState) {
			case kKeyBoardStateNormal:
				nCount = this.gKey4.length;
				break;
			case kKeyBoardStateUnderBedLight:
				nCount = this.gKey4UnderBedLight.length;
				break;
			case kKeyBoardStateVibrate:
				nCount = this.gKey4Vibrate.length;
				break;
			case kKeyBoardStateBothUnderBedLightAndVibrate:
				nCount = this.gKey4BothUnderBedLightVibrate.length;
				break;
			}			
		} else if (6 == nKeys) {
			switch (nState) {
			case kKeyBoardStateNormal:
				nCount = this.gKey6.length;
				break;
			case kKeyBoardStateUnderBedLight:
				nCount = this.gKey6UnderBedLight.length;
				break;
			case kKeyBoardStateVibrate:
				nCount = this.gKey6Vibrate.length;
				break;
			case kKeyBoardStateBothUnderBedLightAndVibrate:
				nCount = this.gKey6BothUnderBedLightVibrate.length;
				break;
			}				
		} else if (8 == nKeys) {			
			switch (nState) {
			case kKeyBoardStateNormal:
				nCount = this.gKey8.length;
				break;
			case kKeyBoardStateUnderBedLight:
				nCount = this.gKey8UnderBedLight.length;
				break;
			case kKeyBoardStateVibrate:
				nCount = this.gKey8Vibrate.length;
				break;
			case kKeyBoardStateBothUnderBedLightAndVibrate:
				nCount = this.gKey8BothUnderBedLightVibrate.length;
				break;
			}
			
		}
		return nCount;
	}
	
	/**
	 * Returns a fresh object each call; its col times row always equals itemsForKeyNumber for the
	 * same supported arguments, for example 8 keys with under-bed light gives 3 by 4 = 12. For an
	 * unknown count or state no field is assigned.
	 */
	public KeyBoardColRow  columnsRowsForKeyNumber (int nKeys , int nState) {
		KeyBoardColRow cr = new KeyBoardColRow();
		if (2 == nKeys) {
			switch (nState) {
			case kKeyBoardStateNormal:
				cr.col = 2;
				cr.row = 1;
				break;
			case kKeyBoardStateUnderBedLight:
				cr.col = 2;
				cr.row = 2;
				break;
			case kKeyBoardStateVibrate:
				cr.col = 2;
				cr.row = 3;
				break;
			case kKeyBoardStateBothUnderBedLightAndVibrate:
				cr.col = 2;
				cr.row = 3;
				break;
			}
		} else if (4 == nKeys) {
			switch (nState) {
			case kKeyBoardStateNormal:
				cr.col = 2;
				cr.row = 3;
				break;
			case kKeyBoardStateUnderBedLight:
				cr.col = 2;
				cr.row = 3;
				break;
			case kKeyBoardStateVibrate:
				cr.col = 2;
				cr.row = 4;
				break;
			case kKeyBoardStateBothUnderBedLightAndVibrate:
				cr.col = 2;
				cr.row = 4;
				break;
			}			
		} else if (6 == nKeys) {
			switch (nState) {
			case kKeyBoardStateNormal:
				cr.col = 2;
				cr.row = 4;
				break;
			case kKeyBoardStateUnderBedLight:
				cr.col = 2;
				cr.row = 4;
				break;
			case kKeyBoardStateVibrate:
				cr.col = 3;
				cr.row = 4;
				break;
			case kKeyBoardStateBothUnderBedLightAndVibrate:
				cr.col = 3;
				cr.row = 4;
				break;
			}			
		} else if (8 == nKeys) {		
			switch (nState) {
			case kKeyBoardStateNormal:
				cr.col = 2;
				cr.row = 4;
				break;
			case kKeyBoardStateUnderBedLight:
				cr.col = 3;
				cr.row = 4;
				break;
			case kKeyBoardStateVibrate:
				cr.col = 3;
				cr.row = 4;
				break;
			case kKeyBoardStateBothUnderBedLightAndVibrate:
				cr.col = 3;
				cr.row = 4;
				break;
			}			
		}
		return cr;
	}	
	
	public String imageNameForKeyNumber(int nKeys , int nState , int nIndex) {
		String imageString = null;
		String  realImageString = null;
		int nItems = this.itemsForKeyNumber(nKeys, nState);
		// The item count bounds the index from above, so a too large index or an unknown count or
		// state gives null; a negative index passes this check and the array access then throws.
		if (nIndex < nItems) { 
			if (2 == nKeys) {
				switch (nState) {
				case kKeyBoardStateNormal:
					imageString = this.gKey2[nIndex];
					break;
				case kKeyBoardStateUnderBedLight:
					imageString = this.gKey2UnderBedLight[nIndex];
					break;
				case kKeyBoardStateVibrate:
					imageString = this.gKey2Vibrate[nIndex];
					break;
				case kKeyBoardStateBothUnderBedLightAndVibrate:
					imageString = this.gKey2BothUnderBedLightVibrate[nIndex];
					break;
				}
			} else if (4 == nKeys) {
				switch (nState) {
				case kKeyBoardStateNormal:
					imageString = this.gKey4[nIndex];
					break;
				case kKeyBoardStateUnderBedLight:
					imageString = this.gKey4UnderBedLight[nIndex];
					break;
				case kKeyBoardStateVibrate:
					imageString = this.gKey4Vibrate[nIndex];
					break;
				case kKeyBoardStateBothUnderBedLightAndVibrate:
					imageString = this.gKey4BothUnderBedLightVibrate[nIndex];
					break;
				}			
			} else if (6 == nKeys) {
				switch (nState) {
				case kKeyBoardStateNormal:
					imageString = this.gKey6[nIndex];
					break;
				case kKeyBoardStateUnderBedLight:
					imageString = this.gKey6UnderBedLight[nIndex];
					break;
				case kKeyBoardStateVibrate:
					imageString = this.gKey6Vibrate[nIndex];
					break;
				case kKeyBoardStateBothUnderBedLightAndVibrate:
					imageString = this.gKey6BothUnderBedLightVibrate[nIndex];
					break;
				}	
			} else if (8 == nKeys) {			
				switch (nState) {
				case kKeyBoardStateNormal:
					imageString = this.gKey8[nIndex];
					break;
				case kKeyBoardStateUnderBedLight:
					imageString = this.gKey8UnderBedLight[nIndex];
					break;
				case kKeyBoardStateVibrate:
					imageString = this.gKey8Vibrate[nIndex];
					break;
				case kKeyBoardStateBothUnderBedLightAndVibrate:
					imageString = this.gKey8BothUnderBedLightVibrate[nIndex];
					break;
				}				
			}
			// A null cell is only logged, and the method returns null for it.
			if (imageString == null) {
				XLog.v("ksrc", "nkey="+nKeys+",nState="+nState+",nIndex="+nIndex);
			} else {
				// The last four characters (".png") are swapped for "@2x.png" unless the name
				// already carries "@2x".
				if (imageString.indexOf("@2x") < 0) {
					imageString = imageString.substring(0, imageString.length()-4)+"@2x.png";
				}
				if (imageString.indexOf("small") >= 0) {
					imageString = "new_buttons/small_new_buttons/"+imageString;
				} else {
					imageString = "new_buttons/"+imageString;
				}
				realImageString = imageString;
			}
		}
		return realImageString;
	}
	
	/**
	 * Grid form of the lookup: column and row are turned into the flat index of the same row-major
	 * table.
	 */
	public String imageNameForKeyNumber(int nKeys , int nState , int nColumn , int row) {
		KeyBoardColRow cr = columnsRowsForKeyNumber(nKeys, nState);
		// For 6 keys with vibrate (3 by 4), column 2 and row 1 give 3*1+2 = 5, which is
		// "small_new_button_0x61.png". The column is not checked against cr.col, so a column past
		// the width reads a cell in the next row.
		int nIndex = cr.col*row + nColumn;
		String imageString = this.imageNameForKeyNumber(nKeys, nState, nIndex);
		if (imageString == null) {
				
		} else {
			// Paths from the index lookup already contain "@2x", so for table names this leaves
			// the string unchanged.
			if (imageString.indexOf("@2x") < 0) {
				imageString = imageString.substring(0, imageString.length()-4)+"@2x.png";
			}
		}
		return imageString;
	}
	
	public String imageNamePressedForKeyNumber(int nKeys , int nState , int nColumn , int row) {
		String normal = imageNameForKeyNumber(nKeys, nState, nColumn, row);
		String res = null;
		if (normal != null) {
			StringBuilder newfilename = new StringBuilder();
			// Seven characters are removed only when "@2x" appears somewhere in the path, and the
			// code assumes it sits right before ".png", as the index lookup always writes it.
			if (normal.indexOf("@2x")>=0)
				newfilename.append(normal.substring(0,normal.length()-7));
			else {
				newfilename.append(normal.substring(0,normal.length()-4));
			}
			newfilename.append("_pressed.png");
			res = newfilename.toString();
		}
		return res;
	}
	
	/* the key code is the two hex digits after "_0x" in the image name */
	public int codeForKeyNumber( int nKeys , int nState , int nIndex) {
		// Returns 0 for empty cells and out-of-range or unknown arguments, because the lookup then
		// gives null.
		int nCode = 0;
		String normal = imageNameForKeyNumber(nKeys, nState, nIndex);
		if (normal != null) {
			int nPos = normal.indexOf("_0x");
			String sVal = normal.substring(nPos+3, nPos+3+2);
			if (sVal != null){
				// The two characters are read as base 16, so "12" gives 18 and "70" gives 112.
				nCode = Integer.parseInt(sVal,16);
			}
		}
		return nCode;
	}
}
