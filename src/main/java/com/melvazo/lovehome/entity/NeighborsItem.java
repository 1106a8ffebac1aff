/*
 * Public-field post record: content, author fields, times, reply and an image list.
 */
package com.melvazo.lovehome.entity;

import java.util.ArrayList;
import java.util.List;

public class NeighborsItem {
	public String tname ;	//栏目名称
	public String type ;	//栏目类型
	public String id ;		//帖子ID
	public String content ;	//内容
	public String icon ;	
	public String uid ;
	public String name ;
	public String time ;	//发布时间
	public String date ;	//时间
	/**
	 * Created empty, so it is not null unless a caller reassigns it.
	 */
	public List<String> imgList = new ArrayList<String>() ;	//图集
	public String reply ;	//评论
}
