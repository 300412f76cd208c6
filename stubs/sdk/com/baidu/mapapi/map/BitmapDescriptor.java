package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's BitmapDescriptor: nothing is drawn, so it holds nothing.
 */
public class BitmapDescriptor {
}
