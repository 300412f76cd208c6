/*
 * Tests the region database: the raw file is copied to the app's database path on first use, and
 * regions are then queried through RegionManager and RegionDao. The first test traces lookups by
 * parent id, by id, by name and up the parent chain, against values in the copied file. The second
 * feeds a copy that fails partway, then checks that the next start replaces the partial file. The
 * third covers the entries that stand for a whole region at each level, including the empty-named
 * row with id 0.
 */
package com.jalletra.common.region;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.alverel.core.ContextProvider;
import com.jalletra.cargomanager.AppTestCase;

/** J7: the shipped region database, copied on first use and read as the region picker and renderers read it. */
public class RegionManagerTest extends AppTestCase {
	/**
	 * Names keep the query's order, so comparing with a List also checks the order of the rows.
	 */
	private static List<String> names(List<RegionModel> regions) {
		List<String> names = new ArrayList<>();
		for (RegionModel r : regions) {
			names.add(r.getName());
		}
		return names;
	}

	@Test
	public void firstUseCopiesTheShippedFileAndAnswersByParentIdAndName() {
		File db = RuntimeEnvironment.getApplication().getDatabasePath("regions.db3");
		// The copy must not exist yet, so it is getInstance below that creates it.
		assertFalse(db.exists());
		RegionManager regions = RegionManager.getInstance();
		// Equal byte length with the shipped raw file shows that the whole file was copied.
		assertEquals(new File("src/main/res/raw/regions.db3").length(), db.length());

		assertTrue(names(regions.getRegionsWithParentId(100000)).contains("福建"));
		assertEquals(List.of("城厢", "涵江", "荔城", "秀屿", "仙游"), names(regions.getRegionsWithParentId(350300)));
		// 350302 is a child listed under 350300 and has no children of its own, so the query gives
		// an empty list and not null.
		assertTrue(regions.getRegionsWithParentId(350302).isEmpty());

		RegionModel county = regions.getRegionById(350203);
		assertEquals("思明", county.getName());
		assertEquals(3, county.getLevel());
		assertEquals(118.087828, county.getLongitude(), 1e-6);
		assertEquals("厦门", county.getParent().getName());
		assertEquals("福建", county.getParent().getParent().getName());
		// The chain climbs two parents from the county and then ends in null. The assertions do
		// not go past that top level.
		assertNull(county.getParent().getParent().getParent());
		assertNull(regions.getRegionById(999999));

		assertEquals(350300, regions.getRegionByName("莆田市").getId());
		// "莆田市" finds 350300, but "城厢区" finds nothing, although a child of 350300 is listed as
		// "城厢" above.
		assertNull(regions.getRegionByName("城厢区"));
	}

	@Test
	public void copyCutShortIsDoneAgainOnNextStart() {
		Context app = RuntimeEnvironment.getApplication();
		Resources res = app.getResources();
		// The context is swapped so that the copy reads through this wrapper. Only openRawResource
		// changes; everything else comes from the real resources.
		ContextProvider.init(new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override
					public InputStream openRawResource(int id) {
						// the first 2048 bytes arrive, then the read fails
						return new InputStream() {
							private int n;

							@Override
							public int read() throws IOException {
								// Reads 0 to 2047 return a zero byte and read 2049 throws, so at
								// most 2048 bytes reach the copy.
								if (n++ == 2048) {
									throw new IOException("read failed");
								}
								return 0;
							}
						};
					}
				};
			}
		});
		// The copy runs under the failing context here. The test needs this constructor to return
		// normally despite the failed read.
		new RegionManager();
		// The real context is restored before getInstance, so the second copy reads the shipped
		// file.
		ContextProvider.init(app);
		RegionManager regions = RegionManager.getInstance();
		// The file left cut short by the failed copy must be replaced by a full copy, not kept.
		assertEquals(new File("src/main/res/raw/regions.db3").length(), app.getDatabasePath("regions.db3").length());
		assertEquals("思明", regions.getRegionById(350203).getName());
	}

	@Test
	public void allEntriesForWholeRegions() {
		RegionManager regions = RegionManager.getInstance();
		assertEquals("全国", regions.getAllWithLevel(0).getName());
		assertEquals("全省", regions.getAllWithLevel(1).getName());
		// The entry for a whole city has id 0, so it cannot clash with a real region id.
		RegionModel wholeCity = regions.getAllWithLevel(2);
		assertEquals("全市", wholeCity.getName());
		assertEquals(0, wholeCity.getId());
		// a cargo sent to a whole city has county id 0: the shipped file answers it with an empty name
		assertEquals("", regions.getRegionById(0).getName());

		// The level-3 list from RegionDao starts with a whole-region entry that has id 0 and level
		// 3.
		List<RegionModel> counties = RegionDao.getInstance().getRegionsWithLevel(3);
		assertEquals("全境", counties.get(0).getName());
		assertEquals(0, counties.get(0).getId());
		assertEquals(3, counties.get(0).getLevel());
	}
}
