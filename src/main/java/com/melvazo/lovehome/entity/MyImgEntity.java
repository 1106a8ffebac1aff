/*
 * Serializable holder for one image string in the public field img.
 */
package com.melvazo.lovehome.entity;

import java.io.Serializable;

public class MyImgEntity implements Serializable
{
	private static final long serialVersionUID = 1L;
    
    public String img ;
    

}
