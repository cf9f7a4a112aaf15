/*
 * Runs the shared KeyBoardSource singleton against its own tables and the app's assets. The second
 * test walks key counts 2, 4, 6 and 8 through states 0 to 3. For each grid it reads every cell
 * twice, by flat index and by column and row, and requires both reads to agree. It opens both
 * images of each cell from the assets and reads the key code back from the image name. An empty
 * cell must have no pressed image and code 0.
 */
package com.pelravel.pmcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * The bed keypad's rules: the state the light and massage settings give, and for each key count
 * and state a grid whose cells name shipped images and carry the codes in those names.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyBoardSourceTest {

	private final KeyBoardSource src = KeyBoardSource.defaultSrc();

	@Test
	public void stateComesFromTheLightAndMassageSettings() {
		assertEquals(KeyBoardSource.kKeyBoardStateNormal, src.checkStateWithUnderBedLight(false, false));
		assertEquals(KeyBoardSource.kKeyBoardStateUnderBedLight, src.checkStateWithUnderBedLight(true, false));
		assertEquals(KeyBoardSource.kKeyBoardStateVibrate, src.checkStateWithUnderBedLight(false, true));
		assertEquals(KeyBoardSource.kKeyBoardStateBothUnderBedLightAndVibrate, src.checkStateWithUnderBedLight(true, true));
	}

	@Test
	public void everyGridFitsItsTableAndItsCellsNameShippedKeys() throws IOException {
		AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		for (int keys = 2; keys <= 8; keys += 2) {
			assertTrue(src.supported(keys));
			for (int state = 0; state < 4; state++) {
				String grid = keys + " keys, state " + state;
				KeyBoardColRow cr = src.columnsRowsForKeyNumber(keys, state);
				int items = src.itemsForKeyNumber(keys, state);
				assertTrue(grid, items > 0);
				// The cells fill the grid exactly, so a flat index n maps to column n % col and
				// row n / col; with 3 columns, n = 7 is column 1, row 2.
				assertEquals(grid, items, cr.col * cr.row);
				Set<Integer> codes = new HashSet<Integer>();
				for (int n = 0; n < items; n++) {
					String name = src.imageNameForKeyNumber(keys, state, n);
					String pressed = src.imageNamePressedForKeyNumber(keys, state, n % cr.col, n / cr.col);
					int code = src.codeForKeyNumber(keys, state, n);
					assertEquals(grid, name, src.imageNameForKeyNumber(keys, state, n % cr.col, n / cr.col));
					if (name == null) {
						assertNull(grid, pressed);
						assertEquals(grid, 0, code);
						continue;
					}
					// AssetManager.open throws IOException when the asset is absent, so a name
					// with no shipped image fails the test here.
					assets.open(name).close();
					assets.open(pressed).close();
					// at points just past "_0x"; for a name holding "_0x12" the two characters
					// "12" parse as hex 0x12 = 18, which must equal the cell's code.
					int at = name.lastIndexOf("_0x") + 3;
					assertEquals(grid + " " + name, Integer.parseInt(name.substring(at, at + 2), 16), code);
					// Set.add returns false for a code already seen, so no key code may appear
					// twice in one grid.
					assertTrue(grid + " " + name, codes.add(code));
				}
				// the light key only with the light on, massage keys only with massage on
				boolean light = state == KeyBoardSource.kKeyBoardStateUnderBedLight
						|| state == KeyBoardSource.kKeyBoardStateBothUnderBedLightAndVibrate;
				// Counts kKeyBoardStateVibrate and every higher state as massage-on.
				boolean massage = state >= KeyBoardSource.kKeyBoardStateVibrate;
				assertEquals(grid, light, codes.contains(0x70));
				assertEquals(grid, massage, codes.contains(0x64) || codes.contains(0x60));
				assertTrue(grid, codes.contains(0x12) && codes.contains(0x13));
				// An index equal to items is one past the last cell and must give no image and
				// code 0 rather than throwing.
				assertNull(grid, src.imageNameForKeyNumber(keys, state, items));
				assertEquals(grid, 0, src.codeForKeyNumber(keys, state, items));
			}
		}
		// a key count without tables gives an empty grid
		assertFalse(src.supported(5));
		assertEquals(0, src.itemsForKeyNumber(5, KeyBoardSource.kKeyBoardStateNormal));
		assertEquals(0, src.columnsRowsForKeyNumber(5, KeyBoardSource.kKeyBoardStateNormal).col);
		assertNull(src.imageNameForKeyNumber(5, KeyBoardSource.kKeyBoardStateNormal, 0));
		assertEquals(0, src.codeForKeyNumber(5, KeyBoardSource.kKeyBoardStateNormal, 0));
	}
}
