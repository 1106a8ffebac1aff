/*
 * Declares an empty class in the adapter package, with no fields, constructors or methods beyond
 * those inherited from Object.
 */
package com.melvazo.lovehome.adapter;

public class NeighborsCircleAdaper{
}
