package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK's BaiduMap. Nothing is drawn; the map type and the overlays are
 * only kept, in these fields.
 */
public class BaiduMap {
    public int mapType;
    public final List<OverlayOptions> overlays = new ArrayList<>();

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public void addOverlay(OverlayOptions options) {
        overlays.add(options);
    }
}
