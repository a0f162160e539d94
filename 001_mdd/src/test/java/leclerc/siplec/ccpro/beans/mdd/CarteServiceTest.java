/*
 * Runs the whole CarteService.createUpdateCarte job over rows in the custom table. Each test
 * checks the row status written back, the JobContext counts and the subscription that was built.
 * The cases cover a plain creation, rows refused by the checks with their error codes, a switch
 * from a EUROTOLL badge to a LIBER-T badge on the same card, and the periods written for the CCPRO
 * fortnight prices.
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
import org.meveo.model.billing.ServiceInstance;
import org.meveo.model.billing.Subscription;
import org.meveo.model.crm.custom.CustomFieldValue;

class CarteServiceTest extends CarteTestSupport {

	/**
	 * A new JobContext per run, so counts and errors are only those of this run.
	 */
	private JobScript.JobContext run() {
		JobScript.JobContext context = new JobScript.JobContext();
		bean(CarteService.class).createUpdateCarte(context);
		return context;
	}

	@Test
	void createUpdateCarteCreatesTheCardWithItsProducts() throws Exception {
		Long id = addRow(carte("11", "CCPRO", "EUROTOLL"));

		JobScript.JobContext context = run();

		assertEquals(1, context.getNbOK());
		// A row handled without error is written back with cf_statut TRAITE.
		assertEquals("TRAITE", row(id).get("cf_statut"));
		Subscription sub = subscription("C1-SUB-11");
		assertEquals("14/01/2026", day(sub.getSubscriptionDate()));
		assertEquals("OFFER_CCPRO", sub.getOffer().getCode());
		assertEquals(Map.of("PROD_CARTE_TRANSAC", InstanceStatusEnum.ACTIVE, "PROD_CARTE_CCPRO", InstanceStatusEnum.ACTIVE,
				"PROD_EUROTOLL", InstanceStatusEnum.ACTIVE),
				sub.getServiceInstances().stream().collect(Collectors.toMap(ServiceInstance::getCode, ServiceInstance::getStatus)));
	}

	@Test
	void verifCarteRefusesMissingContractOrIdAndAccepteurCustomer() throws Exception {
		ObjectNode sansContrat = carte("12", "CCPRO", "EUROTOLL");
		sansContrat.remove("contratNumero");
		ObjectNode sansId = carte("13", "CCPRO", "EUROTOLL");
		sansId.remove("concaId");
		// Row order fixes the expected codes: missing contract gives CARTE000, while missing
		// concaId and a C2 customer, ACCEPTEUR in the reference data, both give CARTE001.
		Long[] ids = { addRow(sansContrat), addRow(sansId), addRow(carte("14", "CCPRO", "EUROTOLL").put("contratNumero", "C2")) };

		JobScript.JobContext context = run();

		assertEquals(3, context.getErrors().size());
		assertEquals(List.of("CARTE000", "CARTE001", "CARTE001"), List.of(ids).stream().map(id -> row(id).get("cf_code_erreur")).toList());
		// The refused row is marked EN_ERREUR and no subscription is created for it.
		assertEquals("EN_ERREUR", row(ids[2]).get("cf_statut"));
		assertNull(subscription("C2-SUB-14"));
	}

	@Test
	void updateFromEurotollToLibertTerminatesEurotollWithArretBo() throws Exception {
		addRow(carte("15", "CCPRO", "EUROTOLL"));
		ObjectNode sansNumero = carte("15", "CCPRO", "LIBER-T");
		sansNumero.remove("numeroCarte");
		// Both rows have concaId 15 and are handled in one run: the first creates the card, the
		// second, without numeroCarte, updates it.
		Long update = addRow(sansNumero);

		run();

		assertEquals("TRAITE", row(update).get("cf_statut"));
		Subscription sub = subscription("C1-SUB-15");
		ServiceInstance eurotoll = products(sub, "PROD_EUROTOLL").get(0);
		assertEquals(InstanceStatusEnum.TERMINATED, eurotoll.getStatus());
		// The replaced EUROTOLL product is terminated, not removed, with the ARRET_BO reason from
		// the reference data.
		assertEquals("ARRET_BO", eurotoll.getSubscriptionTerminationReason().getCode());
		assertEquals(InstanceStatusEnum.ACTIVE, products(sub, "PROD_LIBERT").get(0).getStatus());
		assertEquals("15/01/2026", day(products(sub, "PROD_LIBERT").get(0).getSubscriptionDate()));
		assertEquals("LIBERT", sub.getCfValue("cf_type_badge"));
		assertEquals("N-15", sub.getCfValue("cf_num_carte"));
	}

	@Test
	void addPriceToCF2WritesOpenPeriodsWithPrioritiesInListOrder() throws Exception {
		// A null badge leaves only the offer products, which keeps the CCPRO price periods on
		// their own.
		addRow(carte("16", "CCPRO", null));

		run();

		Subscription sub = subscription("C1-SUB-16");
		List<CustomFieldValue> periods = sub.getCfValues().getValuesByCode().get("cf_ccpro_abo_quinz");
		// Both fortnight prices give open-ended periods, and priorities follow their order in the
		// card (0 for the first listed, 1 for the second), not their date order.
		assertEquals(List.of("01/07/2026 p0 6.0 null", "01/01/2026 p1 5.0 null"), periods.stream()
				.map(v -> day(v.getPeriod().getFrom()) + " p" + v.getPriority() + " " + v.getValue() + " " + v.getPeriod().getTo()).toList());
	}
}
