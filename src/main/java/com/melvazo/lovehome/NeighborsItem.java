/*
 * Holds one parsed neighbour post, used by the feed rows and copied into extras for the detail
 * screen.
 */
package com.melvazo.lovehome;

import java.util.ArrayList;
import java.util.List;

class NeighborsItem {
	String id;
	String uid;
	String name;
	String tname;
	String type;
	String icon;
	String content;
	String reply;
	String time;
	String date;
	List<String> imgList = new ArrayList<String>(); 
	/**
	 * Parameters run in a different order from the fields, with icon before name and time before
	 * reply, so callers must match this order; imgList keeps the caller's list.
	 */
	public NeighborsItem(String id,String uid,String icon,String name,String type,String content,String time,String reply,String tname,List<String> imgList) {
		this.id = id;
		this.uid = uid;
		this.icon = icon;
		this.name = name;
		this.type = type;
		this.content = content;
		this.time = time;
		this.reply = reply;
		this.tname = tname;
		this.imgList = imgList;
	}
}
