/*
 * Holds an id, title, text and date as package-visible strings, each set once by the constructor.
 */
package com.melvazo.lovehome;

class HuodongItem {
	String id;
	String title;
	String text;
	String date;
	public HuodongItem(String id,String title,String text,String date) {
		this.id = id;
		this.title = title;
		this.text = text;
		this.date = date;
	}
}
