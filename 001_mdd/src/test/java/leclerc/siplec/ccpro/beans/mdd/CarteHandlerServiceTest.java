/*
 * Exercises CarteHandlerService directly on rows added to the custom table. traiterAndSaveEntry is
 * tested for creation, update, skipping and errors, traiterEntryCreateNonFacturable for cards not
 * yet billable, and addPriceToCF for turning a price list into dated custom field periods. Each
 * test uses its own concaId, so the subscription it looks up, C1-SUB- followed by that id, is the
 * one it created.
 */
package leclerc.siplec.ccpro.beans.mdd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import leclerc.siplec.ccpro.utils.cartes.structuresiplec.Tarif;
import leclerc.siplec.ccpro.utils.scripts.HandlingResult;
import leclerc.siplec.ccpro.utils.scripts.JobScript;

import org.junit.jupiter.api.Test;
import org.meveo.model.billing.InstanceStatusEnum;
import org.meveo.model.billing.ServiceInstance;
import org.meveo.model.billing.Subscription;
import org.meveo.service.billing.impl.OneShotChargeInstanceService;

class CarteHandlerServiceTest extends CarteTestSupport {

	/**
	 * The shared CARTE template has no tarifQuinzaineEurotoll, so only cards built here carry one;
	 * the test that builds a EUROTOLL card with plain carte() expects error CARTE018 for that
	 * reason.
	 */
	private static ObjectNode carteEurotoll(String concaId) throws Exception {
		ObjectNode carte = carte(concaId, "CCPRO", "EUROTOLL");
		((ObjectNode) carte.get("eurotoll")).set("tarifQuinzaineEurotoll", JSON.readTree("[ { \"prix\": 4.0, \"dateDebut\": \"01/01/2026\" } ]"));
		return carte;
	}

	/**
	 * Stores the card as a new row and hands the row read back, with its id and cf_statut, to
	 * traiterAndSaveEntry with a fresh JobContext.
	 */
	private HandlingResult traiter(ObjectNode carte) {
		return bean(CarteHandlerService.class).traiterAndSaveEntry(new JobScript.JobContext(), row(addRow(carte)));
	}

	/**
	 * Collectors.toMap throws on a duplicate key, so comparisons built on this map also fail if
	 * one product code appears on two service instances.
	 */
	private static Map<String, InstanceStatusEnum> statuses(Subscription sub) {
		return sub.getServiceInstances().stream().collect(Collectors.toMap(ServiceInstance::getCode, ServiceInstance::getStatus));
	}

	@Test
	void traiterAndSaveEntryCreatesTheCardWithItsProducts() throws Exception {
		HandlingResult result = traiter(carteEurotoll("31"));

		assertTrue(result.isSuccess());
		Subscription sub = subscription("C1-SUB-31");
		assertEquals("14/01/2026", day(sub.getSubscriptionDate()));
		assertEquals(Map.of("PROD_CARTE_TRANSAC", InstanceStatusEnum.ACTIVE, "PROD_CARTE_CCPRO", InstanceStatusEnum.ACTIVE,
				"PROD_EUROTOLL", InstanceStatusEnum.ACTIVE), statuses(sub));
		// The card's single fortnight price is expected back as the value of
		// cf_eurotoll_tarif_quinzaine.
		assertEquals(4.0, sub.getCfValue("cf_eurotoll_tarif_quinzaine"));
	}

	@Test
	void traiterEntryCreateNonFacturableCreatesTodayAndLeavesAKnownCardAlone() throws Exception {
		CarteHandlerService handler = bean(CarteHandlerService.class);
		Map<String, Object> row = row(addRow(carte("32", "ENERGEO", "LIBER-T").put("concaStatus", "Non Facturable")));

		// The same row is handled twice and both calls must succeed; the size check below shows
		// the second call added no service instance.
		assertTrue(handler.traiterEntryCreateNonFacturable(row).isSuccess());
		assertTrue(handler.traiterEntryCreateNonFacturable(row).isSuccess());

		Subscription sub = subscription("C1-SUB-32");
		// Here the subscription date is the current day, not a date taken from the card as in the
		// traiterAndSaveEntry tests.
		assertEquals(day(new Date()), day(sub.getSubscriptionDate()));
		assertEquals("NonFacturable", sub.getCfValue("cf_statut_contrat_carte"));
		assertEquals(Map.of("PROD_CARTE_TRANSAC", InstanceStatusEnum.ACTIVE, "PROD_CARTE_ENERGEO", InstanceStatusEnum.ACTIVE,
				"PROD_LIBERT", InstanceStatusEnum.ACTIVE), statuses(sub));
		assertEquals(3, sub.getServiceInstances().size());
	}

	@Test
	void updateActivatesLibertAfterTheEncodingDateKeepsTheNumberAndChargesOnlyAnEnergeoDuplicate() throws Exception {
		// The first row creates the card with number N-38. The renewal has no numeroCarte and a
		// new shipping date, and the cf_num_carte check shows the stored number is kept.
		traiter(carteEurotoll("38").put("concaOffre", "ENERGEO"));
		ObjectNode renouvellement = carte("38", "ENERGEO", "LIBER-T").put("concaDateExpedition", "01/12/2026");
		renouvellement.remove("numeroCarte");

		assertTrue(traiter(renouvellement).isSuccess());
		Subscription sub = subscription("C1-SUB-38");
		assertEquals("15/01/2026", day(products(sub, "PROD_LIBERT").get(0).getSubscriptionDate()));
		assertEquals("N-38", sub.getCfValue("cf_num_carte"));
		// A new shipping date alone, without concaDuplicata, must create no one-shot charge.
		assertTrue(bean(OneShotChargeInstanceService.class).list().isEmpty());

		// The same card again, with a later shipping date and concaDuplicata true, must create
		// exactly one one-shot charge.
		traiter(renouvellement.put("concaDateExpedition", "15/12/2026").put("concaDuplicata", true));
		assertEquals(1, bean(OneShotChargeInstanceService.class).list().size());
	}

	@Test
	void newNonFacturableCardIsSkippedAndMistakesAreErrors() throws Exception {
		// A new card marked Non Facturable comes back as SKIP and creates no subscription. The
		// card built without a fortnight price fails with CARTE018 and also leaves no
		// subscription.
		HandlingResult skip = traiter(carteEurotoll("33").put("concaStatus", "Non Facturable"));
		ObjectNode sansTarif = carte("34", "CCPRO", "EUROTOLL");
		HandlingResult error = traiter(sansTarif);

		assertTrue(skip.isSkip());
		assertNull(subscription("C1-SUB-33"));
		assertEquals("CARTE018", error.code);
		assertNull(subscription("C1-SUB-34"));
	}

	@Test
	void libertBadgeOfAnOlderNonFacturableSubscriptionIsRatedUntilToday() throws Exception {
		ObjectNode ancienne = carte("35", "CCPRO", "LIBER-T").put("concaStatus", "Non Facturable");
		((ObjectNode) ancienne.get("libert")).put("statutBadgeLiberT", "Non Facturable");
		bean(CarteHandlerService.class).traiterEntryCreateNonFacturable(row(addRow(ancienne)));
		traiter(carte("36", "CCPRO", "LIBER-T").put("concaStatus", "Facturable"));
		ObjectNode autreBadge = carte("37", "CCPRO", "LIBER-T");
		((ObjectNode) autreBadge.get("libert")).put("numBadgeLiberT", "LT-2");
		traiter(autreBadge);

		// Cards 35 and 36 share badge LT-1 from the template while card 37 has LT-2. Only the
		// subscription that takes over the badge of the older Non Facturable one is rated until
		// today; the other keeps a fixed date.
		assertEquals(day(new Date()), day(products(subscription("C1-SUB-36"), "PROD_LIBERT").get(0).getRateUntilDate()));
		assertEquals("15/01/2026", day(products(subscription("C1-SUB-37"), "PROD_LIBERT").get(0).getRateUntilDate()));
	}

	@Test
	void addPriceToCFSortsPricesIntoBoundedPeriodsAfterTheDefault() {
		Subscription sub = new Subscription();
		// The prices are given out of date order, to show that addPriceToCF sorts them.
		ArrayList<Tarif> prices = new ArrayList<>(List.of(tarif(6.0, 2026, 6), tarif(5.0, 2026, 0)));

		assertTrue(new CarteHandlerService().addPriceToCF(sub, prices, "cf_prix"));

		// Expected: a default period with no bounds, priority 0 and value 0.0, then one period per
		// price in date order. Each period ends where the next begins, the last is left open, and
		// priorities rise from 1.
		assertEquals(List.of("null null p0 0.0", "01/01/2026 01/07/2026 p1 5.0", "01/07/2026 null p2 6.0"),
				sub.getCfValues().getValuesByCode().get("cf_prix").stream()
						.map(v -> show(v.getPeriod().getFrom()) + " " + show(v.getPeriod().getTo()) + " p" + v.getPriority() + " " + v.getValue()).toList());
	}

	private static Tarif tarif(double prix, int year, int month) {
		Tarif tarif = new Tarif();
		tarif.prix = prix;
		// GregorianCalendar months start at 0, so month 6 is July and month 0 is January, each on
		// day 1.
		tarif.dateDebut = new java.util.GregorianCalendar(year, month, 1).getTime();
		return tarif;
	}

	private static String show(Date date) {
		// Open period bounds are null and are shown as the word null so they can be compared
		// inside the strings above.
		return date == null ? "null" : day(date);
	}
}
