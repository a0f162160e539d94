/*
 * Shared base of the card tests. Before each test it starts a new Weld container and has
 * DataLoader seed it with the JSON from reference(), and it shuts the container down after the
 * test. Helpers build a card from the CARTE template, store it as an A_TRAITER row of the custom
 * table, read a row back by id, and look up subscriptions and their service instances. Subclasses
 * override reference() to load less data.
 */
package leclerc.siplec.ccpro.beans.mdd;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import host.DataLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.meveo.admin.util.pagination.PaginationConfiguration;
import org.meveo.model.billing.ServiceInstance;
import org.meveo.model.billing.Subscription;
import org.meveo.service.billing.impl.SubscriptionService;
import org.meveo.service.custom.CustomTableService;

/**
 * Starts the container with the stand-in of the platform for each test and seeds it with the reference data.
 */
public abstract class CarteTestSupport {

	/**
	 * Loaded before each test unless reference() is overridden. C1 is a PRO customer listed in
	 * contractSubscriptions, and C2 is an ACCEPTEUR customer.
	 */
	protected static final String REFERENCE = """
			{ "sellers": ["SIPLEC"], "offerTemplates": ["OFFER_CCPRO", "OFFER_ENERGEO"],
			  "serviceTemplates": { "PROD_CARTE_TRANSAC": [], "PROD_CARTE_CCPRO": [], "PROD_EUROTOLL": [],
			                        "PROD_CARTE_ENERGEO": ["CH_ENERGEO_RENOUVELLEMENT_100"] },
			  "products": { "PROD_LIBERT": "01/01/2020" },
			  "oneShotChargeTemplates": ["CH_ENERGEO_REMPLACEMENT_CARTE"], "terminationReasons": ["ARRET_BO"],
			  "customers": { "C1": "PRO", "C2": "ACCEPTEUR" }, "contractSubscriptions": ["C1"] }""";

	/** Every section filled, so that each bean reads it; offer and badge are set per card. */
	private static final String CARTE = """
			{ "contratNumero": "C1", "numeroCarte": "N-ID", "concaId": "ID", "concaStatus": "Facturable",
			  "concaDate": "02/01/2026", "concaDateExpedition": "09/01/2026", "concaOffre": "OFFRE", "concaBadge": "BADGE",
			  "ccpro": { "tarifMensuelCcpro": [ { "prix": 10.0, "dateDebut": "01/01/2026" } ],
			             "tarifQuinzaineCcpro": [ { "prix": 6.0, "dateDebut": "01/07/2026" }, { "prix": 5.0, "dateDebut": "01/01/2026" } ] },
			  "energeo": { "dateExpirationEnergeo": "31/01/2028", "fraisEmissionEnergeo": [ { "prix": 5.0, "dateDebut": "01/01/2026" } ] },
			  "eurotoll": { "numBadgeEurotoll": "EU-1", "statutBadgeEurotoll": "Facturable", "dateEncodageEurotoll": "02/01/2026",
			                "dateStatutEurotoll": "02/01/2026", "fraisGestionEurotoll": [ { "prix": 2.5, "dateDebut": "01/01/2026" } ] },
			  "libert": { "numBadgeLiberT": "LT-1", "statutBadgeLiberT": "Facturable", "dateEncodageLiberT": "12/01/2026",
			              "dateStatutLiberT": "12/01/2026", "factuMensuelLiberT": true },
			  "options": { "lavage": true, "achatBoutique": false, "centreAuto": true } }""";

	/**
	 * The custom table name comes from DataLoader, so the tests and the loader use the same table.
	 */
	protected static final String TABLE = DataLoader.TABLE;
	protected static final ObjectMapper JSON = new ObjectMapper();

	protected WeldContainer container;

	@BeforeEach
	void startContainer() throws Exception {
		// Started before every test and shut down in stopContainer after it.
		container = new Weld().initialize();
		bean(DataLoader.class).load(reference());
	}

	@AfterEach
	void stopContainer() {
		container.shutdown();
	}

	/**
	 * Subclasses override this to seed only the data their tests need.
	 */
	protected String reference() {
		return REFERENCE;
	}

	/**
	 * Each call asks the container for a bean of the given type.
	 */
	protected <T> T bean(Class<T> type) {
		return container.select(type).get();
	}

	protected static ObjectNode carte(String concaId, String offre, String badge) throws Exception {
		// Every occurrence of ID in the template is replaced, so numeroCarte becomes N- followed
		// by the id and concaId becomes the id itself.
		ObjectNode carte = (ObjectNode) JSON.readTree(CARTE.replace("ID", concaId));
		carte.put("concaOffre", offre);
		// A null badge is stored as a JSON null; the field is not removed.
		return carte.put("concaBadge", badge);
	}

	protected Long addRow(ObjectNode carte) {
		// Each new row starts as A_TRAITER with the card JSON in cf_contenu, and the returned id
		// is the key that row() looks up.
		return bean(CustomTableService.class).create(TABLE, Map.of("cf_statut", "A_TRAITER", "cf_contenu", carte.toString()));
	}

	protected Map<String, Object> row(Long id) {
		// get(0) throws when no row has this id.
		return bean(CustomTableService.class).list(TABLE, new PaginationConfiguration(Map.of("id", id))).get(0);
	}

	protected Subscription subscription(String code) {
		return bean(SubscriptionService.class).findByCode(code);
	}

	/** The service instances of the subscription with this code, oldest first. */
	protected static List<ServiceInstance> products(Subscription subscription, String code) {
		return subscription.getServiceInstances().stream().filter(s -> s.getCode().equals(code)).toList();
	}

	protected static String day(Date date) {
		// Uses the same day pattern as CarteSiplec, so dates are compared as strings.
		return new SimpleDateFormat("dd/MM/yyyy").format(date);
	}
}
