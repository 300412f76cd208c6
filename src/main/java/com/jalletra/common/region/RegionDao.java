/*
 * Reads rows from the regions table in regions.db3 and turns them into RegionModel objects. Each
 * lookup fills the fields from the cursor through fillFields. setParent then walks the parent_id
 * chain with one query per ancestor and attaches each parent until it reaches a level-1 region.
 * getAllByLevel builds a synthetic "all" entry that has no database row. Each method closes its
 * cursor after reading.
 */
package com.jalletra.common.region;

import android.database.Cursor;
import android.util.Pair;

import com.alverel.core.BaseDao;
import com.alverel.util.SingletonFactory;

import java.util.ArrayList;

public class RegionDao extends BaseDao<RegionModel> {
    public static RegionDao getInstance() {
        return SingletonFactory.getInstance(RegionDao.class);
    }

    /**
     * Returns the children of parentId, each with its ancestor chain attached; an id with no
     * children gives an empty list.
     */
    public ArrayList<RegionModel> getRegionsWithParentId(int parentId) {
        ArrayList<RegionModel> regionModels = new ArrayList<>();

        // parentId is passed as a bound argument, not concatenated into the SQL.
        Cursor c = getDb().rawQuery("SELECT * FROM [regions] WHERE [parent_id] = ?;", new String[]{"" + parentId});
        if (c != null) {
            while (c.moveToNext()) {
                RegionModel regionModel = new RegionModel();
                fillFields(regionModel, c);
                // Costs one extra query per ancestor level for every child row.
                setParent(regionModel);
                regionModels.add(regionModel);
            }
            c.close();
        }
        return regionModels;
    }

    @Override
    protected void fillFields(RegionModel regionModel, Cursor c) {
        regionModel.setId(c.getInt(c.getColumnIndex("id")));
        regionModel.setName(c.getString(c.getColumnIndex("short_name")));
        regionModel.setParentId(c.getInt(c.getColumnIndex("parent_id")));
        regionModel.setLatitude(c.getDouble(c.getColumnIndex("lat")));
        regionModel.setLongitude(c.getDouble(c.getColumnIndex("lng")));
        regionModel.setLevel(c.getInt(c.getColumnIndex("level_type")));
        regionModel.setMergerName(c.getString(c.getColumnIndex("merger_name")));
    }

    @Override
    protected String getDatabaseFileName() {
        return "regions.db3";
    }

    @Override
    protected String getTableName() {
        return "regions";
    }

    @Override
    protected Pair<String, String> getPrimaryKeyAndValue(RegionModel regionModel) {
        return new Pair<>("id", regionModel.getId() + "");
    }

    /**
     * Builds an "all" entry with no id. Only levels 0 to 3 get a name.
     */
    public RegionModel getAllByLevel(int level) {
        RegionModel all = new RegionModel();
        all.setLevel(level);
        switch (level) {
            case 0:
                all.setName("全国");
                break;
            case 1:
                all.setName("全省");
                break;
            case 2:
                all.setName("全市");
                break;
            case 3:
                all.setName("全境");
                break;
        }
        return all;
    }

    /**
     * Returns all rows of one level_type with their parents attached. For level 3 the list starts
     * with the synthetic entry from getAllByLevel, so index 0 is not a database row; other levels
     * get no such entry.
     */
    public ArrayList<RegionModel> getRegionsWithLevel(int level) {
        ArrayList<RegionModel> regionModels = new ArrayList<>();
        if(level==3){
            regionModels.add(getAllByLevel(level));
        }
        Cursor c = getDb().rawQuery("SELECT * FROM [regions] WHERE [level_type] = ?;", new String[]{"" + level});
        if (c != null) {
            while (c.moveToNext()) {
                RegionModel regionModel = new RegionModel();
                fillFields(regionModel, c);
                regionModels.add(regionModel);
                // Runs after the add, but it changes the same object, so the listed entry still
                // gets its parent.
                setParent(regionModel);
            }
            c.close();
        }
        return regionModels;
    }

    /**
     * Loads the row whose id equals the model's parentId, attaches it, and recurses on it unless
     * it is level 1. For a level-3 region under a level-2 city under a level-1 province, this
     * takes two queries. If no row matches, the chain stops there.
     */
    private void setParent(RegionModel regionModel) {
        Cursor referenced = getDb().rawQuery("SELECT * FROM [regions] WHERE [id] = ?;", new String[]{"" + regionModel.getParentId()});
        if (referenced != null) {
            if (referenced.moveToNext()) {
                RegionModel rm = new RegionModel();
                fillFields(rm, referenced);
                regionModel.setParent(rm);
                // Level 1 ends the chain, so the level-1 ancestor is attached without its own
                // parent.
                if (rm.getLevel() != 1) {
                    setParent(rm);
                }
            }
            referenced.close();
        }
    }

    /**
     * Returns null when no row has this id; a level-1 region is returned without a parent lookup.
     */
    public RegionModel getRegionById(int id) {
        Cursor cursor = getDb().rawQuery("SELECT * FROM [regions] WHERE [id] = ?;", new String[]{"" + id});
        RegionModel regionModel = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                regionModel = new RegionModel();
                fillFields(regionModel, cursor);
                if (regionModel.getLevel() != 1) {
                    setParent(regionModel);
                }
            }
            cursor.close();
        }
        return regionModel;
    }

    public RegionModel getRegionByName(String name) {
        // Searches only level_type 2 rows, matching the name column with LIKE and taking the first
        // hit. No % is added, so an exact name is needed unless the caller includes wildcards. A
        // null name becomes the string "null".
        Cursor cursor = getDb().rawQuery("SELECT * FROM [regions] WHERE [level_type]=2 and [name] LIKE ? LIMIT 1;", new String[]{String.valueOf(name)});
        RegionModel regionModel = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                regionModel = new RegionModel();
                fillFields(regionModel, cursor);
                // Always true here, because the query selects only level 2 rows.
                if (regionModel.getLevel() != 1) {
                    setParent(regionModel);
                }
            }
            cursor.close();
        }
        return regionModel;
    }

}
