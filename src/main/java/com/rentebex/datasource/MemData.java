package com.rentebex.datasource;

/**
 * Plain holder for one memory position of a device. All fields start at zero, empty or false, so
 * isValid() is false until setValid(true) is called.
 */
public class MemData {
	
	private int dataId = 0; //variable to save the data id for the object...
	private String uuidString = ""; //device uuid string variable...
	private int buttonId = 0; //mem button id variable...
	private int posValue = 0; //position value of the device...
	private boolean valid = false; //the mem data is valid or not variable...
	private int groupId = 0; //mem group id variable...
	
	//getter and setter functions for private variables...
	public int getDataId(){
		return dataId;
	}
	public void setDataId(int iInput){
		dataId = iInput;
	}
	
	public String getUuidString(){
		return uuidString;
	}
	public void setUuidString(String strInput){
		uuidString = strInput;
	}
	
	public int getButtonId(){
		return buttonId;
	}
	public void setButtonId(int iInput){
		buttonId = iInput;
	}
	
	public int getPosValue(){
		return posValue;
	}
	public void setPosValue(int iInput){
		posValue = iInput;
	}
	
	public boolean isValid(){
		return valid;
	}
	public void setValid(boolean bInput){
		valid = bInput;
	}
	
	public int getGroupId(){
		return groupId;
	}
	
	public void setGroupId(int iInput){
		groupId = iInput;
	}

}
