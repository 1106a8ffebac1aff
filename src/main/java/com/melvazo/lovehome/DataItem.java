/*
 * Holds an id, a type, a text and a date as package-visible strings, set once by the constructor.
 */
package com.melvazo.lovehome;

class DataItem {
	String id;
	String type;
	String text;
	String date;
	public DataItem(String id,String type,String text,String date) {
		this.id = id;
		this.type = type;
		this.text = text;
		this.date = date;
	}
}
