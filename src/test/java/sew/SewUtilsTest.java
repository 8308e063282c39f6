/*
 * Checks that every id from 0 to 255 that has a name maps back to itself, and spot-checks an id
 * with no name and an unknown name, which gives -1.
 */
package sew;

import org.junit.Test;

import static org.junit.Assert.*;

public class SewUtilsTest {

	@Test
	public void mapsIdsAndNames() {
		for (int id = 0; id < 256; id++) {
			String name = SewUtils.getName(id);
			if (name != null)
				assertEquals(id, SewUtils.getID(name));
		}
		assertEquals("ecg", SewUtils.getName(SewUtils.ECG));
		assertEquals(SewUtils.ALG_ECG_HR, SewUtils.getID("hr"));
		assertNull(SewUtils.getName(SewUtils.ALG_ECG_RR));
		assertEquals(-1, SewUtils.getID("temperature"));
	}
}
