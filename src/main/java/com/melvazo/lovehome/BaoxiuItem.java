/*
 * Adds no fields or behaviour to DataItem; it only forwards the four constructor strings.
 */
package com.melvazo.lovehome;

class BaoxiuItem extends DataItem {
	public BaoxiuItem(String id,String type,String text,String date) {
		super(id, type, text, date);
	}
}
