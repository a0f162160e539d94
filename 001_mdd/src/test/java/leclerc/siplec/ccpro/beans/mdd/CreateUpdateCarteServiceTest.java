/*
 * Runs the CreateUpdateCarteService job over custom table rows and checks the outcome. The cases
 * are a creation with its products and custom fields, the error codes written for refused rows, a
 * badge change that keeps the card number, and the charges and renewal date that follow a new
 * shipping date.
 */
package leclerc.siplec.ccpro.beans.mdd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import leclerc.siplec.ccpro.utils.scripts.JobScript;

import org.junit.jupiter.api.Test;
import org.meveo.model.billing.InstanceStatusEnum;
import org.meveo.model.billing.OneShotChargeInstance;
import org.meveo.model.billing.ServiceInstance;
import org.meveo.model.billing.Subscription;
import org.meveo.service.billing.impl.OneShotChargeInstanceService;

class CreateUpdateCarteServiceTest extends CarteTestSupport {

	/**
	 * The JobContext is not kept; the tests check rows and subscriptions instead.
	 */
	private void run() {
		bean(CreateUpdateCarteService.class).createUpdateCarte(new JobScript.JobContext());
	}

	@Test
	void createUpdateCarteCreatesTheCardWithItsProducts() throws Exception {
		Long id = addRow(carte("21", "ENERGEO", "LIBER-T"));

		run();

		assertEquals("TRAITE", row(id).get("cf_statut"));
		Subscription sub = subscription("C1-SUB-21");
		assertEquals("14/01/2026", day(sub.getSubscriptionDate()));
		assertEquals(Map.of("PROD_CARTE_TRANSAC", InstanceStatusEnum.ACTIVE, "PROD_CARTE_ENERGEO", InstanceStatusEnum.ACTIVE,
				"PROD_LIBERT", InstanceStatusEnum.ACTIVE),
				sub.getServiceInstances().stream().collect(Collectors.toMap(ServiceInstance::getCode, ServiceInstance::getStatus)));
		// The offer is also written on the contract-level subscription C1-SUB, not only on the
		// card subscription.
		assertEquals("ENERGEO", subscription("C1-SUB").getCfValue("cf_offre_carte"));
		// Read through the service's own constant; a Facturable badge is expected to give 1 as a
		// Long.
		assertEquals(1L, sub.getCfValue(CreateUpdateCarteService.CF_BADGE_FACTURABLE));
	}

	@Test
	void checkedMistakesWriteTheRowInError() throws Exception {
		// Expected codes follow row order: unknown offer CARTE004, new Non Facturable card
		// CARTE002, unknown badge CARTE005, ACCEPTEUR customer CARTE001.
		List<Long> ids = List.of(addRow(carte("22", "AUTRE", "EUROTOLL")),
				addRow(carte("23", "CCPRO", "EUROTOLL").put("concaStatus", "Non Facturable")),
				addRow(carte("24", "CCPRO", "XYZ")),
				addRow(carte("25", "CCPRO", "EUROTOLL").put("contratNumero", "C2")));

		run();

		assertEquals(List.of("CARTE004", "CARTE002", "CARTE005", "CARTE001"), ids.stream().map(id -> row(id).get("cf_code_erreur")).toList());
		// distinct() collapses the four statuses, so the check passes only if every row is
		// EN_ERREUR.
		assertEquals(List.of("EN_ERREUR"), ids.stream().map(id -> row(id).get("cf_statut")).distinct().toList());
		assertNull(subscription("C1-SUB-23"));
	}

	@Test
	void updateToLibertActivatesItAfterTheEncodingDateAndKeepsTheCardNumber() throws Exception {
		addRow(carte("27", "CCPRO", "EUROTOLL"));
		ObjectNode sansNumero = carte("27", "CCPRO", "LIBER-T");
		sansNumero.remove("numeroCarte");
		Long update = addRow(sansNumero);

		run();

		assertEquals("TRAITE", row(update).get("cf_statut"));
		Subscription sub = subscription("C1-SUB-27");
		assertEquals("15/01/2026", day(products(sub, "PROD_LIBERT").get(0).getSubscriptionDate()));
		assertEquals("N-27", sub.getCfValue("cf_num_carte"));
	}

	@Test
	void newShippingDateChargesTheDuplicateOnceAndExpiryMovesTheRenewal() throws Exception {
		// The renewal moves both the shipping date and the Energeo expiry. The duplicate copies it
		// with a later shipping date and concaDuplicata set.
		ObjectNode renouvellement = carte("26", "ENERGEO", "LIBER-T").put("concaDateExpedition", "01/12/2026");
		((ObjectNode) renouvellement.get("energeo")).put("dateExpirationEnergeo", "31/01/2029");
		ObjectNode duplicata = renouvellement.deepCopy().put("concaDateExpedition", "15/12/2026").put("concaDuplicata", true);
		addRow(carte("26", "ENERGEO", "LIBER-T"));
		run();
		Subscription sub = subscription("C1-SUB-26");
		ServiceInstance energeo = products(sub, "PROD_CARTE_ENERGEO").get(0);
		// After creation, the Energeo recurring charge is next due on the card's expiry date.
		assertEquals("31/01/2028", day(energeo.getRecurringChargeInstances().get(0).getNextChargeDate()));

		addRow(renouvellement);
		addRow(duplicata);
		// The duplicate row is added twice, so with the renewal three updates run, yet only one
		// one-shot charge may result.
		addRow(duplicata);
		run();

		List<OneShotChargeInstance> charges = bean(OneShotChargeInstanceService.class).list();
		assertEquals(List.of("CH_ENERGEO_REMPLACEMENT_CARTE"), charges.stream().map(OneShotChargeInstance::getCode).toList());
		assertEquals(sub, charges.get(0).getSubscription());
		// energeo was read before the second run and now shows the next charge date moved to the
		// new expiry.
		assertEquals("31/01/2029", day(energeo.getRecurringChargeInstances().get(0).getNextChargeDate()));
	}
}
