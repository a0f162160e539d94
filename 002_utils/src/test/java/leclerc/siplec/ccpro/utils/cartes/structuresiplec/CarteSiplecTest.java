/*
 * Checks that CarteSiplec.ofString reads dates written as dd/MM/yyyy at three levels: the top
 * level, inside libert, and inside the fraisGestionLiberT list. It also checks that a second JSON,
 * with a concaDate field written year first, is rejected with JsonProcessingException.
 */
package leclerc.siplec.ccpro.utils.cartes.structuresiplec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class CarteSiplecTest {

	@Test
	void ofStringReadsDatesAsDayMonthYear() throws Exception {
		CarteSiplec carte = CarteSiplec.ofString("{ \"concaId\": \"1\", \"concaDateExpedition\": \"09/01/2026\","
				+ " \"libert\": { \"dateEncodageLiberT\": \"31/12/2025\", \"fraisGestionLiberT\": [ { \"prix\": 1.5, \"dateDebut\": \"01/02/2026\" } ] } }");

		// GregorianCalendar counts months from 0, so 0 is January and 11 is December.
		assertEquals(new GregorianCalendar(2026, 0, 9).getTime(), carte.concaDateExpedition);
		assertEquals(new GregorianCalendar(2025, 11, 31).getTime(), carte.libert.dateEncodageLiberT);
		assertEquals(new GregorianCalendar(2026, 1, 1).getTime(), carte.libert.fraisGestionLiberT.get(0).dateDebut);
		assertThrows(JsonProcessingException.class, () -> CarteSiplec.ofString("{ \"concaDate\": \"2026-01-09\" }"));
	}
}
