/*
 * Holds an id and a name as package-visible strings.
 */
package com.melvazo.lovehome;

class XiaoQuItem {
	String id;
	String name;
	public XiaoQuItem(String id,String name) {
		this.id = id;
		this.name = name;
	}
}
