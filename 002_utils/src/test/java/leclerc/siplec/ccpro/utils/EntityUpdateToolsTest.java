/*
 * Checks that EntityUpdateTools.addValueIFRequired adds a period to a versioned custom field only
 * when the value in force at the new start date differs from the one given.
 */
package leclerc.siplec.ccpro.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.GregorianCalendar;
import java.util.List;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.meveo.model.DatePeriod;
import org.meveo.model.billing.Subscription;

class EntityUpdateToolsTest {

	@Test
	void addValueIFRequiredAddsAPeriodOnlyWhenTheValueChanges() {
		Subscription subscription = new Subscription();
		// Seeds two periods that both hold 1: an open one at priority 0, and one at priority 3
		// that starts before from.
		subscription.setCfValue("cf_carte_facturable", new DatePeriod(null, null), 0, 1L);
		subscription.setCfValue("cf_carte_facturable", new DatePeriod(new GregorianCalendar(2026, 0, 1).getTime(), null), 3, 1L);
		Date from = new GregorianCalendar(2026, 5, 1).getTime();

		// 1 is already in force at from, so only the next call, with 0, should add a period.
		EntityUpdateTools.addValueIFRequired(subscription, "cf_carte_facturable", 1L, from, null);
		EntityUpdateTools.addValueIFRequired(subscription, "cf_carte_facturable", 0L, from, null);

		// The added period gets priority 4, which ranks above priority 3 and so decides the value
		// from its start on.
		assertEquals(List.of(0, 3, 4), subscription.getCfValues().getValuesByCode().get("cf_carte_facturable").stream().map(v -> v.getPriority()).toList());
		assertEquals(from, subscription.getCfValues().getValuesByCode().get("cf_carte_facturable").get(2).getPeriod().getFrom());
		// The day before from still reads 1 and from itself reads 0, so the new value takes effect
		// exactly at its start.
		assertEquals(1L, subscription.getCfValue("cf_carte_facturable", new GregorianCalendar(2026, 4, 31).getTime()));
		assertEquals(0L, subscription.getCfValue("cf_carte_facturable", from));
	}
}
