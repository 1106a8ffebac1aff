/*
 * Holds an id, a text and a date as package-visible strings.
 */
package com.melvazo.lovehome;

class GonggaoItem {
	String id;
	String text;
	String date;
	public GonggaoItem(String id,String text,String date) {
		this.id = id;
		this.text = text;
		this.date = date;
	}
}
