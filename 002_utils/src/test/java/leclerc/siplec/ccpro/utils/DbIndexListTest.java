/*
 * Checks that DbIndexList.INDEX_TABLE is not empty and that each entry is exactly two names made
 * of lowercase letters, digits or underscores.
 */
package leclerc.siplec.ccpro.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DbIndexListTest {

	@Test
	void indexTableGivesEachIndexNameItsTableName() {
		assertTrue(DbIndexList.INDEX_TABLE.length > 0);
		assertTrue(Arrays.stream(DbIndexList.INDEX_TABLE).allMatch(entry -> entry.length == 2
				&& entry[0].matches("[a-z0-9_]+") && entry[1].matches("[a-z0-9_]+")));
	}
}
