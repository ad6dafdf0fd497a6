/*
 * Holds one spinner entry: a main text and a byte value, plus either a single subtitle or a table
 * of subtitles. isSupTextTable records which of the two the constructor set.
 */
package com.eldefen.control.data;

/**
 * Spinneritem um anstatt eines simplen Textes einen Text inkluisive einem kleineren Untertext anzuzeigen.
 *
 */
public class extendedSpinnerItem {

	private String MainText;
	private String SupText;
	private byte DataToSend;
	private String[] SupTextTable;
	/**
	 * True only for items built with the table constructor. setSupText does not change it.
	 */
	private boolean isSupTextTable;
	
	
	public extendedSpinnerItem(String Text, byte P_data){
		MainText = Text;
		SupText = null;
		DataToSend = P_data;
		isSupTextTable = false;
	}
	
	public extendedSpinnerItem(String Text, String SecondLine, byte P_data){
		MainText = Text;
		SupText = SecondLine;
		DataToSend = P_data;
		isSupTextTable = false;
	}
	
	/**
	 * Leaves SupText null, while the other two constructors leave SupTextTable null.
	 */
	public extendedSpinnerItem(String Text, String[] P_SupTextTable, byte P_data){
		MainText = Text;
		SupTextTable = P_SupTextTable;
		DataToSend = P_data;
		isSupTextTable = true;
	}
	
	public String getMainText() {
		return MainText;
	}
	public void setMainText(String mainText) {
		MainText = mainText;
	}
	public String getSupText() {
		return SupText;
	}
	public boolean isSupTextTable(){
		return isSupTextTable;
	}
	public String[] getSupTextTable(){
		return SupTextTable;
	}
	public void setSupText(String supText) {
		SupText = supText;
	}
	public byte getDataToSend() {
		return DataToSend;
	}
	public void setDataToSend(byte dataToSend) {
		DataToSend = dataToSend;
	}
	
	
}
