/*
 * Serializable record of public string fields for a listed shop or place: names, category,
 * longitude and latitude, address, phone, distance and introduction, all held as text.
 */
package com.melvazo.lovehome.entity;

import java.io.Serializable;

public class DataItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String tname ;
	public String type ;
	public String id ;
	public String name ;
	public String icon ;
	public String level ;
	public String categoryname ;	//分类名称
	public String categoryid ;		//分类id
	public String lon ;				//经度
	public String lat ;				//纬度
	public String address ;			//地址
	public String phone ;				//电话
	public String distance ;		//距离
	public String shopname ;
	public String introduction ;	//商家简介
}
