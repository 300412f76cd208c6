package com.baidu.mapapi.search.poi;

/**
 * Stand-in for the Baidu map SDK's PoiSearch. The app only creates one; no search runs.
 */
public class PoiSearch {
    public static PoiSearch newInstance() {
        return new PoiSearch();
    }
}
