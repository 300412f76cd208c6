/*
 * Provides region lookups over RegionDao after making sure the region database file exists on the
 * device. Construction copies the bundled raw resource to the app's database path when that file
 * is missing. Each lookup method then passes its argument unchanged to RegionDao's singleton.
 */
package com.jalletra.common.region;

import com.alverel.core.ContextProvider;
import com.alverel.core.ModelEvent;
import com.alverel.core.ModelManager;
import com.alverel.util.SingletonFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import meituobang.com.common.R;

public class RegionManager extends ModelManager<ModelEvent, RegionModel> {
    public static RegionManager getInstance() {
        return SingletonFactory.getInstance(RegionManager.class);
    }

    /**
     * The copy runs synchronously on whichever thread constructs the manager, so that thread can
     * be held up on first use.
     */
    public RegionManager() {
        checkDbFile();
    }

    public ArrayList<RegionModel> getRegionsWithParentId(int id) {
        return RegionDao.getInstance().getRegionsWithParentId(id);
    }

    public RegionModel getAllWithLevel(int level) {
        return RegionDao.getInstance().getAllByLevel(level);
    }

    public RegionModel getRegionById(int id) {
        return RegionDao.getInstance().getRegionById(id);
    }


    private static void checkDbFile() {
        // Uses the same file name as RegionDao.getDatabaseFileName, so the DAO reads the copied
        // file.
        File outFile = ContextProvider.getContext().getDatabasePath("regions.db3");
        // The copy runs only when the file is absent. An existing file is never replaced by the
        // bundled R.raw.regions, so a copy that fails is deleted and runs again on the next start.
        if (!outFile.exists()) {
            // Creates the databases directory, which may not exist yet on a fresh install.
            outFile.getParentFile().mkdirs();
            InputStream in = ContextProvider.getContext().getResources().openRawResource(R.raw.regions);
            OutputStream out = null;
            try {
                out = new FileOutputStream(outFile);
                int length;
                // copy
                byte[] buffer = new byte[2048];
                // read returns -1 at end of stream; the loop also stops on a zero-length read.
                while ((length = in.read(buffer)) > 0) {

                    out.write(buffer, 0, length);
                }
            } catch (IOException e) {
                e.printStackTrace();
                outFile.delete();
            } finally {
                if (out != null) {
                    try {
                        // Runs after both a finished and a failed copy; a close error is only
                        // logged and leaves the file in place.
                        out.flush();
                        out.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Delegates to RegionDao, which searches only city-level (level 2) rows.
     */
    public RegionModel getRegionByName(String name) {
        return RegionDao.getInstance().getRegionByName(name);
    }
}
