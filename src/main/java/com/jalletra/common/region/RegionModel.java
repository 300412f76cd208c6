/*
 * A mutable bean for one region: id, name, level, coordinates, the numeric parentId and an
 * optional parent object. parentId alone identifies the parent row, while getParent lets code walk
 * upward through objects until it returns null.
 */
package com.jalletra.common.region;

/**
 * One row of the regions table. parent is filled by RegionDao, up to the level-1 region.
 */
public class RegionModel {
    private int id;
    private String name;
    /**
     * parentId is the key of the parent row, and parent is the loaded object. Nothing here keeps
     * the two in step, so setting one leaves the other as it was.
     */
    private int parentId;
    private double latitude;
    private double longitude;
    private int level;
    /**
     * This is null until it is set, and a walk up through getParent stops at the first null.
     */
    private RegionModel parent;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setMergerName(String mergerName) {
    }

    public RegionModel getParent() {
        return parent;
    }

    public void setParent(RegionModel parent) {
        this.parent = parent;
    }
}
