/*
 * Loads card contract rows waiting in the CT_CARTE_MAJ_TEMP custom table and turns each one into
 * billing objects: a user account, a subscription with custom fields and price periods, an access,
 * and activated products. createUpdateCarte hands the table to execOnCT with makeOffersMap as
 * setup and applyCarteInfo as the per-row handler. Each row's cf_contenu JSON is parsed into the
 * nested Carte classes, checked by verifCarte, then routed to the creation path (createCarte,
 * createSubscription, activateNewCarteProducts) or the update path (updateCarte,
 * updateSubscription, updateProductActivation). The shared state is carteOffer2Id, which must be
 * filled before any subscription is created, and every outcome is written back to the row as
 * TRAITE or EN_ERREUR.
 */
package leclerc.siplec.ccpro.beans.mdd;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionManagement;
import jakarta.ejb.TransactionManagementType;
import jakarta.inject.Inject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import leclerc.siplec.ccpro.beans.utils.TransactionManagingService;
import leclerc.siplec.ccpro.utils.scripts.HandlingResult;
import leclerc.siplec.ccpro.utils.scripts.JobScript;

import org.meveo.admin.exception.BusinessException;
import org.meveo.model.DatePeriod;
import org.meveo.model.billing.BillingAccount;
import org.meveo.model.billing.InstanceStatusEnum;
import org.meveo.model.billing.ServiceInstance;
import org.meveo.model.billing.Subscription;
import org.meveo.model.billing.SubscriptionStatusEnum;
import org.meveo.model.billing.SubscriptionTerminationReason;
import org.meveo.model.billing.UserAccount;
import org.meveo.model.catalog.OfferTemplate;
import org.meveo.model.catalog.ServiceCharge;
import org.meveo.model.catalog.ServiceTemplate;
import org.meveo.model.cpq.ProductVersion;
import org.meveo.model.crm.Customer;
import org.meveo.model.mediation.Access;
import org.meveo.service.admin.impl.SellerService;
import org.meveo.service.billing.impl.BillingAccountService;
import org.meveo.service.billing.impl.ServiceInstanceService;
import org.meveo.service.billing.impl.SubscriptionService;
import org.meveo.service.billing.impl.UserAccountService;
import org.meveo.service.catalog.impl.CalendarBankingService;
import org.meveo.service.catalog.impl.OfferTemplateService;
import org.meveo.service.catalog.impl.ServiceTemplateService;
import org.meveo.service.cpq.ProductService;
import org.meveo.service.crm.impl.CustomerService;
import org.meveo.service.crm.impl.SubscriptionTerminationReasonService;
import org.meveo.service.custom.CustomTableService;
import org.meveo.service.medina.impl.AccessService;

/**
 * Uses bean-managed transactions and inherits execOnCT from TransactionManagingService, so
 * transaction boundaries come from that base class rather than from container defaults on these
 * methods.
 */
@Stateless
@TransactionManagement(TransactionManagementType.BEAN)
public class CarteService extends TransactionManagingService {

	@Inject
	protected AccessService accessService;

	@Inject
	protected ActivateService activateService;

	@Inject
	protected BillingAccountService billingAccountService;

	@Inject
	protected CalendarBankingService calendarBankingService;

	@Inject
	protected CustomerService customerService;

	@Inject
	protected CustomTableService customTableService;

	@Inject
	protected OfferTemplateService offerTemplateService;

	@Inject
	protected ProductService productService;

	@Inject
	protected SellerService sellerService;

	@Inject
	protected ServiceInstanceService serviceInstanceService;

	@Inject
	protected ServiceTemplateService serviceTemplateService;

	@Inject
	protected SubscriptionService subscriptionService;

	@Inject
	protected SubscriptionTerminationReasonService subscriptionTerminationReasonService;

	@Inject
	protected UserAccountService userAccountService;

	/**
	 * CCPRO and ENERGEO are the values compared with concaOffre and the keys of carteOffer2Code;
	 * the PROD_ codes below are the product or service template codes that get activated or
	 * terminated on a subscription.
	 */
	public static final String CCPRO = "CCPRO";
	public static final String PROD_CARTE_CCPRO = "PROD_CARTE_CCPRO";
	public static final String PROD_CARTE_ENERGEO = "PROD_CARTE_ENERGEO";
	/**
	 * Code of the termination reason that terminateProductIfActive looks up before ending a
	 * service instance.
	 */
	public static final String TERMINATE_SERVICE = "ARRET_BO";
	public static final String ENERGEO = "ENERGEO";

	public static final String PROD_LIBERT = "PROD_LIBERT";
	public static final String PROD_EUROTOLL = "PROD_EUROTOLL";
	/**
	 * Compared with concaBadge in the JSON. The cf_type_badge custom field stores the different
	 * literal "LIBERT", so the two spellings must not be swapped.
	 */
	public static final String LIBERT = "LIBER-T";
	public static final String EUROTOLL = "EUROTOLL";
	public static final String PROD_CARTE_TRANSAC = "PROD_CARTE_TRANSAC";

	public static final String OFFER_ENERGEO = "OFFER_ENERGEO";
	public static final String SIPLEC = "SIPLEC";
	public static final String OFFER_CCPRO = "OFFER_CCPRO";

	/**
	 * The only status values accepted for badge statut custom fields; on creation, concaStatus
	 * must equal FACTURABLE or the row is rejected.
	 */
	public static final String FACTURABLE = "Facturable";
	public static final String NON_FACTURABLE = "Non Facturable";

	/**
	 * Staging custom table holding one card per row; rows move from A_TRAITER to TRAITE or
	 * EN_ERREUR.
	 */
	private static final String TAB_CARTE_MAJ_TEMP = "CT_CARTE_MAJ_TEMP";

	private static final String CF_STATUT = "cf_statut";
	private static final String CF_CONTENU = "cf_contenu";
	private static final String CF_ID_CONTRAT_CARTE = "cf_id_contrat_carte";

	private static final String CF_MESSAGE_ERREUR = "cf_message_erreur";
	private static final String CF_CODE_ERREUR = "cf_code_erreur";

	private static final String CF_DATE_TRAITEMENT = "cf_date_traitement";

	/**
	 * Pattern used to parse every card date string, and also handed to DatePeriod when price
	 * periods are built.
	 */
	private static final String DATEFORMAT = "dd/MM/yyyy";

	private static final SimpleDateFormat SDF = new SimpleDateFormat(DATEFORMAT);

	/**
	 * Links each carte offer key to the code of its offer template, for example ENERGEO to
	 * OFFER_ENERGEO; makeOffersMap resolves these codes to ids.
	 */
	Map<String, String> carteOffer2Code = Map.of(ENERGEO, OFFER_ENERGEO, CCPRO, OFFER_CCPRO);
	/**
	 * Stays null until makeOffersMap has resolved every template. createSubscription dereferences
	 * it, so creation needs makeOffersMap to have succeeded at least once beforehand.
	 */
	Map<String, Long> carteOffer2Id = null;

	/**
	 * Resolves each offer template code into its id. Every missing template is reported KO and the
	 * method returns false. The shared map is replaced only when all lookups succeed, so one
	 * failure leaves the previous map, or null on a first run, in place.
	 */
	protected boolean makeOffersMap(JobScript.JobContext jobContext) {
		Map<String, Long> values = new HashMap<String, Long>();
		boolean ret = true;
		for (Map.Entry<String, String> e : carteOffer2Code.entrySet()) {
			OfferTemplate template = offerTemplateService.findByCode(e.getValue());
			if (template != null) {
				values.put(e.getKey(), template.getId());
			} else {
				ret = false;
				jobContext.reportKO("can't find offertemplate for carte offer=" + e.getKey() + " template code=" + e.getValue());
			}
		}
		// Assigns the whole map in one step instead of filling the field entry by entry, so
		// readers never see a partially built map.
		if (ret) {
			carteOffer2Id = values;
		}
		return ret;
	}

	/**
	 * Entry point of the job. Only rows whose cf_statut is A_TRAITER are selected, and they are
	 * read 100 at a time.
	 */
	public void createUpdateCarte(JobScript.JobContext jobContext) throws BusinessException {
		int fetchSize = 100;
		// makeOffersMap is passed alongside the row handler as a separate callback because
		// applyCarteInfo relies on carteOffer2Id when it has to create a subscription.
		execOnCT(jobContext, TAB_CARTE_MAJ_TEMP, Map.of(CF_STATUT, "A_TRAITER"), this::applyCarteInfo, fetchSize, this::makeOffersMap);
	}

	/**
	 * Met à jour le statut d'une entrée de carte temp
	 *
	 * @param carteData une données de carte temp à mettre à jour
	 * @param statut    le nouveau statut
	 * @param message   le message d'erreur à sauvegarder
	 * @param codeErreur le code d'erreur à sauvegarder
	 */
	private void updateStatus(Map<String, Object> carteData, String statut, String message, String codeErreur) {
		// carteData is changed in place and then sent as the update, so callers pass a map that
		// holds the row id plus the fields to write.
		carteData.put(CF_STATUT, statut);
		if (message != null) {
			carteData.put(CF_MESSAGE_ERREUR, message);
			carteData.put(CF_CODE_ERREUR, codeErreur);
		}
		carteData.put(CF_DATE_TRAITEMENT, new Date());
		customTableService.update(TAB_CARTE_MAJ_TEMP, carteData);
	}

	/**
	 * Marks the row as done; leaves any error message and code already stored on the row
	 * untouched.
	 */
	private void updateStatusTraite(Map<String, Object> carteData) {
		updateStatus(carteData, "TRAITE", null, null);
	}

	private void updateStatusError(Map<String, Object> carteData, String message, String codeErreur) {
		updateStatus(carteData, "EN_ERREUR", message, codeErreur);
	}

	/**
	 * Billing account code derived from the contract number, for example contract C1 gives C1-BA.
	 * The account must already exist, because createCarte never creates it.
	 */
	protected String baCode(Carte carte) {
		return carte.getContratNumero() + "-BA";
	}

	/**
	 * User account code for one card, for example contract C1 with concaId 42 gives C1-UA-42.
	 */
	protected String uaCode(Carte carte) {
		return carte.getContratNumero() + "-UA-" + carte.getConcaId();
	}

	/**
	 * Subscription code for one card, for example C1-SUB-42. It is the lookup key that decides
	 * between the create path and the update path, so changing its format would send existing
	 * cards through the create path.
	 */
	protected String subCode(Carte carte) {
		return carte.getContratNumero() + "-SUB-" + carte.getConcaId();
	}

	/**
	 * Processes one staging row. Parse failure, verification failure, creation failure and
	 * activation failure each write EN_ERREUR with the message and code, then return that result.
	 * On success it writes TRAITE. Exceptions thrown from the update path or from
	 * createSubscription are not caught here and propagate to the caller.
	 */
	private HandlingResult applyCarteInfo(JobScript.JobContext jobContext, Map<String, Object> carteEntry) {
		HandlingResult ret = HandlingResult.SUCCESS;
		// Only the row id and the status fields go into this map, so the write-back never sends
		// back the JSON content or the other columns that were read.
		Map<String, Object> entryUpdate = new HashMap<>();

		// get information from custom table
		String idContratCarte = (String) carteEntry.get(CF_ID_CONTRAT_CARTE);
		String carteContenu = (String) carteEntry.get(CF_CONTENU);

		// parse json content
		entryUpdate.put("id", carteEntry.get("id"));
		// Returns null for JSON that Jackson cannot map, including properties that do not match a
		// Carte field, since Jackson fails on unknown properties by default.
		Carte carte = parseCarte(carteContenu);
		if (carte == null) {
			ret = HandlingResult.error("Impossible de charger la carte " + idContratCarte + " a partir de json");
			updateStatusError(entryUpdate, ret.error, ret.code);
			return ret;
		}
		// verification
		ret = verifCarte(carte, jobContext, entryUpdate);
		// verifCarte has already written the error status itself; this branch only stops further
		// processing of the row.
		if (ret.type == HandlingResult.ResultType.ERROR) {
			updateStatusError(entryUpdate, ret.error, ret.code);
			return ret;
		}
		// recuperation des souscription
		Subscription sub = getCarteSubscription(carte);
		// creation/MAJ
		if (sub == null) {
			// No subscription exists yet under subCode, so the user account, the subscription and
			// the access are created, followed by the initial products.
			SubscriptionCreationResult scr = createCarte(carte, entryUpdate, jobContext);
			if (scr.type != HandlingResult.ResultType.SUCCESS) {
				updateStatusError(entryUpdate, scr.error, scr.code);
				return scr;
			}
			// update product activation depending on the carte informations
			sub = scr.created;
			// Products are activated only after the subscription has been persisted inside
			// createCarte, because the service instances point to it.
			ret = activateNewCarteProducts(sub, carte);
			if (ret.type == HandlingResult.ResultType.ERROR) {
				updateStatusError(entryUpdate, ret.error, ret.code);
				return ret;
			}
		} else {
			// For an existing card, custom fields and offer are refreshed first, then the badge
			// products are reconciled. Neither call returns a result; any failure surfaces only as
			// a thrown exception.
			updateCarte(sub, carte, jobContext);
			updateProductActivation(sub, carte);
		}

		if (sub != null) {
			updateStatusTraite(entryUpdate);
		}
		return HandlingResult.SUCCESS;
	}

	/**
	 * Reconciles badge products with concaBadge. No badge ends both EUROTOLL and LIBERT today.
	 * EUROTOLL ends LIBERT and ensures EUROTOLL is active. LIBER-T ends EUROTOLL and, when an
	 * encoding date exists, activates LIBERT three business days after that date. Any other badge
	 * value changes nothing.
	 */
	private void updateProductActivation(Subscription sub, Carte carte) {
		// update product activation depending on the carte informations
		if (CCPRO.equals(carte.getConcaOffre())) {}
		if (ENERGEO.equals(carte.getConcaOffre())) {}
		if (carte.getConcaBadge() == null) {
			terminateProductIfActive(sub, PROD_EUROTOLL, new Date());
			terminateProductIfActive(sub, PROD_LIBERT, new Date());
		} else if (EUROTOLL.equals(carte.getConcaBadge())) {
			terminateProductIfActive(sub, PROD_LIBERT, new Date());
			activateProductIfInactive(sub, PROD_EUROTOLL, sub.getSubscriptionDate());
		} else if (LIBERT.equals(carte.getConcaBadge())) {
				terminateProductIfActive(sub, PROD_EUROTOLL, new Date());
				// A parse or business-day failure is logged and swallowed, so the row is still
				// marked TRAITE without LIBERT being activated.
				if (carte.getLibert().getDateEncodageLiberT() != null) {
					try {
						Date date = SDF.parse(carte.getLibert().getDateEncodageLiberT());
						date = addBDtoDate(date);
						activateProductIfInactive(sub, PROD_LIBERT, date);
					} catch (Exception e) {
						log.error("La date encodage LiberT est erronée");
					}
				}
		}
	}

	/**
	 * Skips activation when an ACTIVE instance with this code already exists on the subscription,
	 * so reprocessing the same card does not duplicate products.
	 */
	private void activateProductIfInactive(Subscription sub, String serviceCodeActivate, Date changeDate) {
		if (!isProductActive(sub, serviceCodeActivate, changeDate)) {
			Map<String, Object> product = makeProductToActivate(sub, serviceCodeActivate);
			product.put("date", changeDate);
			activateService.activateProduct(sub, List.of(product));
		}
	}

	/**
	 * Terminates every ACTIVE instance of the code at dateTermination with the ARRET_BO reason.
	 * The reason is looked up even when nothing turns out to be active.
	 */
	private void terminateProductIfActive(Subscription sub, String productCode, Date dateTermination) {
		SubscriptionTerminationReason subscriptionTerminationReason = subscriptionTerminationReasonService.findByCodeReason(TERMINATE_SERVICE);
		if (isProductActive(sub, productCode, dateTermination)) {
			// The stream is collected into a list before terminating, so terminations do not run
			// while the lookup stream is still being consumed.
			List<ServiceInstance> list = findActiveService(sub, productCode, dateTermination).collect(Collectors.toList());
			for (ServiceInstance service : list) {
				serviceInstanceService.terminateService(service, dateTermination, subscriptionTerminationReason, String.valueOf(0));
			}
		}
	}

	/**
	 * Finds instances by product code and subscription code and keeps only those whose status is
	 * ACTIVE.
	 */
	protected Stream<ServiceInstance> findActiveService(Subscription sub, String productCode, Date date) {
		return serviceInstanceService.findByCodeAndCodeSubscription(productCode, sub.getCode()).stream().filter(serviceInstance -> serviceInstance.getStatus().equals(InstanceStatusEnum.ACTIVE));
	}

	/**
	 * Builds the map handed to ActivateService for one product: its code plus the subscription
	 * date as start date.
	 */
	protected Map<String, Object> makeProductToActivate(Subscription subscription, String prodCarte) {
		Map<String, Object> product = new HashMap<>();
		product.put("code", prodCarte);
		product.put("date", subscription.getSubscriptionDate());
		return product;
	}

	/**
	 * True as soon as one ACTIVE instance with this code is found on the subscription.
	 */
	protected boolean isProductActive(Subscription sub, String prodCode, Date date) {
		return findActiveService(sub, prodCode, date).findAny().isPresent();
	}

	/**
	 * Reuses a user account found under uaCode; otherwise it requires the billing account under
	 * baCode and creates the user account beneath it. A new user account is created before
	 * createSubscription validates the card, so a rejected card can still leave that account
	 * behind here.
	 */
	private SubscriptionCreationResult createCarte(Carte carte, Map<String, Object> entryUpdate, JobScript.JobContext jobContext) {
		UserAccount userAccount = userAccountService.findByCode(uaCode(carte));
		if (userAccount == null) {
			BillingAccount billingAccount = billingAccountService.findByCode(baCode(carte));
			if (billingAccount == null) {
				// Error result with a null code; the caller writes it to the row as is.
				return new SubscriptionCreationResult("can't find BA with code " + baCode(carte), null);
			}
			userAccount = createUserAccount(billingAccount, carte);
		}
		SubscriptionCreationResult res = createSubscription(carte, userAccount);
		if (res.type != HandlingResult.ResultType.SUCCESS) {
			updateStatusError(entryUpdate, res.error, res.code);
		} else {
			// Persisted only on success, and before the access is created, because the access
			// references the subscription.
			subscriptionService.create(res.created);
			createAccess(res.created,carte.getConcaId());
		}
		return res;
	}

	/**
	 * Links the card's concaId to the subscription as the access user id.
	 */
	private Access createAccess(Subscription subscription, String concaId) {
		Access access = new Access();
		access.setAccessUserId(concaId);
		access.setSubscription(subscription);
		accessService.create(access);
		return access;
	}

	/**
	 * Only the code and the billing account are set on the new user account.
	 */
	private UserAccount createUserAccount(BillingAccount billingAccount, Carte carte) {
		UserAccount userAccount = new UserAccount();
		userAccount.setCode(uaCode(carte));
		userAccount.setBillingAccount(billingAccount);
		userAccountService.create(userAccount);
		return userAccount;
	}

	/**
	 * Looks the subscription up again by subCode and updates it when found; returns null
	 * otherwise, and the caller ignores the return value.
	 */
	private Subscription updateCarte(Subscription sub, Carte carte, JobScript.JobContext jobContext) {
		Subscription subscription = subscriptionService.findByCode(subCode(carte));
		if (subscription != null) {
			updateSubscription(carte, subscription);
		} else {
			log.debug("ConcaId est utilisé par dans une autre souscritpion");
		}
		return subscription;
	}

	/**
	 * Null means the card has never been created, which sends applyCarteInfo down the creation
	 * path.
	 */
	private Subscription getCarteSubscription(Carte carte) {
		return subscriptionService.findByCode(subCode(carte));
	}

	/**
	 * Stops at the first failing check and writes EN_ERREUR itself. Checks run in this order:
	 * contract number present (CARTE000), concaId present (CARTE001), customer exists with the
	 * contract number as its code (CARTE001), then customer category is neither ACCEPTEUR nor
	 * EMETTEUR (CARTE001).
	 */
	private HandlingResult verifCarte(Carte carte, JobScript.JobContext jobContext, Map<String, Object> entryUpdate) {
		HandlingResult ret = HandlingResult.SUCCESS;
		// verif du contrat numero
		if (carte.getContratNumero() == null) {
			ret = HandlingResult.error("contraNumero manquant", "CARTE000");
			updateStatusError(entryUpdate, ret.error, ret.code);
			return ret;
		}

		// verif concaId
		if (carte.getConcaId() == null) {
			ret = HandlingResult.error("concaId manquant", "CARTE001");
			updateStatusError(entryUpdate, ret.error, ret.code);
			return ret;
		}

		// verif du contrat existant
		Customer customer = customerService.findByCode(carte.getContratNumero());
		if (customer == null) {
			ret = HandlingResult.error("Aucun contrat existant avec le code = " + carte.getContratNumero(), "CARTE001");
			updateStatusError(entryUpdate, ret.error, ret.code);
			return ret;
		}
		// verif type du contrat : les comptes ACCEPTEUR et EMETTEUR sont refusés
		if (!customer.getCustomerCategory().getCode().equals("ACCEPTEUR") && !customer.getCustomerCategory().getCode().equals("EMETTEUR")) {
			// Any category other than the two refused ones is accepted.
			return HandlingResult.SUCCESS;
		}
		ret = HandlingResult.error("catégorie du compte invalide : " + customer.getCustomerCategory().getCode(), "CARTE001");
		updateStatusError(entryUpdate, ret.error, ret.code);
		return ret;
	}

	// parse json to java object
	private static final ObjectMapper om = new ObjectMapper();

	/**
	 * Converts the cf_contenu JSON into a Carte; on a Jackson processing error it logs the message
	 * and returns null, which the caller reports as an unloadable card.
	 */
	private Carte parseCarte(String carteJson) {
		try {
			return om.readValue(carteJson, Carte.class);
		} catch (JsonProcessingException jpe) {
			log.error("Json Processing Exception");
			log.error("{}", jpe.getMessage());
		}
		return null;
	}

	/**
	 * Collects product codes with their start dates. PROD_CARTE_TRANSAC always uses the
	 * subscription date; the offer product (CCPRO or ENERGEO) also uses it, and any other offer is
	 * an error. A EUROTOLL badge adds PROD_EUROTOLL at the subscription date. A LIBER-T badge adds
	 * PROD_LIBERT at its encoding date plus three business days, and fails the row when no date
	 * can be parsed.
	 */
	protected HandlingResult activateNewCarteProducts(Subscription subscription, Carte carte) {
		Map<String, Date> productCode2StartDate = new HashMap<String, Date>();
		productCode2StartDate.put(PROD_CARTE_TRANSAC, subscription.getSubscriptionDate());
		if (CCPRO.equals(carte.concaOffre)) {
			productCode2StartDate.put(PROD_CARTE_CCPRO, subscription.getSubscriptionDate());
		} else if (ENERGEO.equals(carte.concaOffre)) {
			productCode2StartDate.put(PROD_CARTE_ENERGEO, subscription.getSubscriptionDate());
		} else {
			return HandlingResult.error("can't activate product for offer " + carte.getConcaOffre());
		}
		if (EUROTOLL.equals(carte.getConcaBadge())) {
			productCode2StartDate.put(PROD_EUROTOLL, subscription.getSubscriptionDate());
		} else if (LIBERT.equals(carte.getConcaBadge())) {
			Date activationDate = null;
			if (carte.getLibert().getDateEncodageLiberT() != null) {
				try {
					activationDate = SDF.parse(carte.getLibert().getDateEncodageLiberT());
					activationDate = addBDtoDate(activationDate);
				} catch (Exception e) {
					// keep the date computed so far, null when unparseable
				}
			}
			if (activationDate == null) {
				return HandlingResult.error("invalid dateEncodageLiberT : " + carte.getLibert().getDateEncodageLiberT());
			}
			productCode2StartDate.put(PROD_LIBERT, activationDate);
		}

		// Activation happens only after the whole map is built, so an offer or date error stops
		// the row before any product is created.
		return activateAbsentProducts(subscription, productCode2StartDate);
	}

	/**
	 * For each code, builds an INACTIVE service instance and activates it. The code is first
	 * looked up as a service template; failing that, as the product version published at the
	 * activation date, or at the current time when the date is null. The loop returns at the first
	 * missing code or activation failure, so instances activated before it remain. HashMap
	 * iteration order is unspecified, so activation order is not fixed.
	 */
	protected HandlingResult activateAbsentProducts(Subscription sub, Map<String, Date> serviceCode2activationDate) {
		HandlingResult ret = HandlingResult.SUCCESS;
		for (Map.Entry<String, Date> e : serviceCode2activationDate.entrySet()) {
			String serviceCode = e.getKey();
			Date activationDate = e.getValue();
			Optional<ProductVersion> productVersion = null;
			// A service template takes precedence: the product version lookup only happens when no
			// template has this code, so productVersion stays null exactly when serviceTemplate is
			// non-null.
			ServiceTemplate serviceTemplate = serviceTemplateService.findByCode(serviceCode);
			if (serviceTemplate == null) {
				productVersion = productService.getCurrentPublishedVersion(serviceCode, (activationDate != null) ? activationDate : new Date());
				if (productVersion.isEmpty()) {
					return HandlingResult.error("No service template or valid product version found for code: " + serviceCode);
				}
			}
			// the service can be a product or a service template
			ServiceCharge serviceCharge = serviceTemplate != null ? serviceTemplate : productVersion.get().getProduct();
			// Exactly one of service template or product version is attached to the instance,
			// matching which lookup succeeded.
			final ServiceInstance serviceInstance = new ServiceInstance();
			serviceInstance.setStatus(InstanceStatusEnum.INACTIVE);
			serviceInstance.setCode(serviceCode);
			serviceInstance.setDescription(serviceCharge.getDescription());
			if (serviceTemplate != null) {
				serviceInstance.setServiceTemplate(serviceTemplate);
			} else {
				serviceInstance.setProductVersion(productVersion.get());
			}
			serviceInstance.setSubscription(sub);
			// The rate-until date is set to the same value as the activation date, and is null
			// when no date was given.
			serviceInstance.setRateUntilDate(activationDate);
			// With no activation date, the subscription date falls back to today truncated to
			// midnight in the JVM default time zone.
			if (activationDate == null) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date());
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				serviceInstance.setSubscriptionDate(calendar.getTime());
			} else {
				serviceInstance.setSubscriptionDate(activationDate);
			}
			serviceInstance.setQuantity(BigDecimal.ONE);
			serviceInstance.setOrderNumber(null);
			serviceInstance.setOrderItemId(null);
			serviceInstance.setOrderItemAction(null);
			try {
				// Transient charge instances are cleared before activation, which runs on this new
				// unsaved instance.
				serviceInstance.clearTransientSubscriptionChargeInstance();
				serviceInstanceService.serviceActivation(serviceInstance);
			} catch (BusinessException ex) {
				// The id in the message may be null when activation fails before the instance gets
				// one.
				return HandlingResult.error(
						"Failed to activate a service " + serviceInstance.getId() + "/" + serviceInstance.getCode() + " on subscription " + sub.getCode() + " : " + ex.getMessage());
			}
		}
		return ret;
	}

	/**
	 * A HandlingResult that also carries the built subscription: the success constructor stores
	 * it, and the error constructor leaves it null with the given message and code.
	 */
	private static class SubscriptionCreationResult extends HandlingResult {

		public final Subscription created;

		public SubscriptionCreationResult(Subscription created) {
			super(ResultType.SUCCESS, null, null);
			this.created = created;
		}

		public SubscriptionCreationResult(String error, String code) {
			super(ResultType.ERROR, error, code);
			this.created = null;
		}
	}
	/**
	 * Builds, but does not persist, the subscription and its custom fields, returning an error
	 * result with a CARTE code on the first invalid field. Missing or invalid dates and values are
	 * checked in a fixed order: offer, Energeo expiry, concaId, status, status date, shipping
	 * date, badge type, then badge-specific fields. Unparseable dates and missing nested objects
	 * raise exceptions that are rethrown as BusinessException and are not turned into an error
	 * result.
	 */
	private SubscriptionCreationResult createSubscription(Carte carte, UserAccount userAccount) {
		try {
			// creation souscription
			Subscription subscription = new Subscription();
			subscription.setUserAccount(userAccount);
			// Assumes the chain from user account through billing account and customer account to
			// customer is fully set; the seller is taken from the customer.
			subscription.setSeller(userAccount.getBillingAccount().getCustomerAccount().getCustomer().getSeller());
			subscription.setStatus(SubscriptionStatusEnum.ACTIVE);
			subscription.setCfValue("cf_id_contrat_carte", carte.getConcaId());
			if (carte.getContratNumero() != null)
				subscription.setCfValue("cf_num_carte", carte.getNumeroCarte());
			// MAP offre
			Long offerId = carteOffer2Id.get(carte.getConcaOffre());
			// Unknown or null offer keys give a null id and therefore the CARTE004 error.
			OfferTemplate offer = offerId == null ? null: offerTemplateService.findById(offerId);
			// L'offre est erroné

			if (offer == null) {
				return new SubscriptionCreationResult("L'offre est erroné", "CARTE004");
			}
			subscription.setOffer(offer);
			subscription.setCfValue("cf_offre_carte", carte.getConcaOffre());
			subscription.setCode(subCode(carte));
			// Only the block matching the resolved offer code writes its price custom fields.
			if (offer.getCode().equals(OFFER_CCPRO)) {
				ccproToCF(carte.getCcpro(), subscription);
			}
			// Tarification Energeo
			if (offer.getCode().equals(OFFER_ENERGEO)) {
				// La date expiration energeo est erronée
				if(carte.getEnergeo().getDateExpirationEnergeo()==null){
					return new SubscriptionCreationResult("La date expiration energeo est erronée", "CARTE007");
				}
				subscription.setCfValue("cf_date_expiration_energeo", carte.getEnergeo().getDateExpirationEnergeo());
				energeoToCF(carte.getEnergeo(), subscription);
			}

			// ID Contrat carte est erroné
			if(carte.getConcaId()==null){
				return new SubscriptionCreationResult("ID Contrat carte est erroné", "CARTE001");
			}
			subscription.setCfValue("cf_id_contrat_carte", carte.getConcaId());
			// Le statut du compte est erroné
			if(carte.getConcaStatus()==null || !carte.getConcaStatus().equals(FACTURABLE)){
				return new SubscriptionCreationResult("Le statut du compte est erroné", "CARTE002");
			}
			subscription.setCfValue("cf_statut_contrat_carte", carte.getConcaStatus());
			// La date statut contrat carte est erronée
			if(carte.getConcaDate()==null){
				return new SubscriptionCreationResult("La date statut contrat carte est erronée", "CARTE003");
			}
			// A present but unparseable status date throws here and becomes a BusinessException,
			// not a CARTE003 result.
			subscription.setCfValue("cf_date_statut_contrat_carte", SDF.parse(carte.getConcaDate()));
			// La date d'expédition est erronée
			if(carte.getConcaDateExpedition()==null){
				return new SubscriptionCreationResult("La date d'expédition est erronée", "CARTE006");
			}
			Date dateExpedition;
			try {
				dateExpedition = SDF.parse(carte.getConcaDateExpedition());
				subscription.setCfValue("cf_date_expedition_carte", dateExpedition);

			} catch (Exception e) {
				log.error(e.getMessage());
				return new SubscriptionCreationResult("La date d'expédition est erronée", "CARTE006");
			}
            // The subscription date is the shipping date plus three business days computed by the
            // banking calendar service; a failure there is rethrown as BusinessException.
            Date date =	addBDtoDate(dateExpedition);
			subscription.setSubscriptionDate(date);
			// Reads the libert object whatever the badge, so the JSON must contain it even for
			// cards without a LiberT badge.
			subscription.setCfValue("cf_LiberT_facturation_mens", carte.getLibert().isFactuMensuelLiberT() ? 1 : 0);

			// A null badge is allowed; any badge value other than LIBER-T or EUROTOLL is rejected
			// with CARTE005.
			if (carte.getConcaBadge() != null && !LIBERT.equals(carte.getConcaBadge()) && !EUROTOLL.equals(carte.concaBadge)) {
				return new SubscriptionCreationResult("La badge est erronée","CARTE005");
			}
			if(LIBERT.equals(carte.getConcaBadge())){
				subscription.setCfValue("cf_type_badge", "LIBERT");
				libertToCF(carte.getLibert(), subscription);
				if(carte.getLibert().getNumBadgeLiberT()==null){
					return new SubscriptionCreationResult("Le numéro de badge LiberT est erroné","CARTE008");
				}
				subscription.setCfValue("cf_LiberT_num", carte.getLibert().getNumBadgeLiberT());
				// A badge statut outside Facturable and Non Facturable is silently not stored and
				// does not reject the card.
				if (carte.getLibert().getStatutBadgeLiberT() != null) {
					if (FACTURABLE.equals(carte.getLibert().getStatutBadgeLiberT()) ||
							NON_FACTURABLE.equals(carte.getLibert().getStatutBadgeLiberT())) {
						subscription.setCfValue("cf_LiberT_statut", carte.getLibert().getStatutBadgeLiberT());
					}
				}
				if(carte.getLibert().getDateEncodageLiberT()==null){
					return new SubscriptionCreationResult("La date encodage LiberT est erronée","CARTE0010");
				}
				subscription.setCfValue("cf_LiberT_date_encodage", SDF.parse(carte.getLibert().getDateEncodageLiberT()));
				if(carte.getLibert().getDateStatutLiberT()==null){
					return new SubscriptionCreationResult("La date statut LiberT est erronée","CARTE011");
				}
				subscription.setCfValue("cf_LiberT_date_statut", SDF.parse(carte.getLibert().getDateStatutLiberT()));
			}

			if (EUROTOLL.equals(carte.getConcaBadge())) {
				subscription.setCfValue("cf_type_badge", "EUROTOLL");
                // Management fees are required for Eurotoll and are checked before they are
                // written, unlike the LiberT price lists, which are optional.
                if(carte.getEurotoll().getFraisGestionEurotoll()==null){
					return new SubscriptionCreationResult("Le frais de gestion Eurotoll est erronée","CARTE016");
				}
                eurotollToCF(carte.getEurotoll(), subscription);
				if(carte.getEurotoll().getNumBadgeEurotoll()==null){
					return new SubscriptionCreationResult("Le numéro de badge Eurotoll est erroné","CARTE012");
				}
				subscription.setCfValue("cf_eurotoll_num", carte.getEurotoll().getNumBadgeEurotoll());
				if (carte.getEurotoll().getStatutBadgeEurotoll() != null) {
					if (FACTURABLE.equals(carte.getEurotoll().getStatutBadgeEurotoll()) ||
							NON_FACTURABLE.equals(carte.getEurotoll().getStatutBadgeEurotoll())) {
						subscription.setCfValue("cf_eurotoll_statut", carte.getEurotoll().getStatutBadgeEurotoll());
					}
				}
				if(carte.getEurotoll().getDateEncodageEurotoll()==null){
					return new SubscriptionCreationResult("La date encodage Eurotoll est erronée","CARTE014");
				}
				subscription.setCfValue("cf_eurotoll_date_encodage", SDF.parse(carte.getEurotoll().getDateEncodageEurotoll()));
				if(carte.getEurotoll().getDateStatutEurotoll()==null){
					return new SubscriptionCreationResult("La date statut Eurotoll est erronée","CARTE015");
				}
				subscription.setCfValue("cf_eurotoll_date_status", SDF.parse(carte.getEurotoll().getDateStatutEurotoll()));
			}
			// The options object is required; the three flags default to false when missing from
			// the JSON, because they are primitive booleans.
			subscription.setCfValue("cf_option_lavage", carte.getOptions().isLavage());
			subscription.setCfValue("cf_option_centre_auto", carte.getOptions().isCentreAuto());
			subscription.setCfValue("cf_option_achat_boutique", carte.getOptions().isAchatBoutique());
			return new SubscriptionCreationResult(subscription);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new BusinessException(e);
		}
	}
	/**
	 * Adds three business days with the banking calendar service; any failure is logged and
	 * rethrown as BusinessException.
	 */
	private Date addBDtoDate(Date dateExpedition) {
		try {
			return calendarBankingService.addBusinessDaysToDate(dateExpedition, 3);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new BusinessException(e);
		}
	}

	/**
	 * Partial update: values present on the card overwrite custom fields, and null values leave
	 * the stored ones alone. concaStatus is written only when it is Non Facturable, so a change
	 * back to Facturable is not recorded here. An unknown offer key keeps the current offer.
	 * Changes are saved through subscriptionService.update; exceptions are rethrown as
	 * BusinessException.
	 */
	private Subscription updateSubscription(Carte carte, Subscription subscription) {
		try {
			if(carte.getConcaId() != null){
				subscription.setCfValue("cf_id_contrat_carte", carte.getConcaId());
			}
			if (carte.getNumeroCarte() != null)
				subscription.setCfValue("cf_num_carte", carte.getNumeroCarte());

			if (carte.getConcaStatus() != null && carte.getConcaStatus().equals(NON_FACTURABLE)) {
					subscription.setCfValue("cf_statut_contrat_carte", carte.getConcaStatus());
			}
			// As on creation, the libert object must be present in the JSON.
			subscription.setCfValue("cf_LiberT_facturation_mens", carte.getLibert().isFactuMensuelLiberT() ? 1 : 0);
			if (carte.getConcaDate() != null) {
				subscription.setCfValue("cf_date_statut_contrat_carte", SDF.parse(carte.getConcaDate()));
			}
			// MAP offre

			if (carte.getConcaOffre() != null) {
				// Resolves the template by code at each update rather than through carteOffer2Id;
				// if the code is not found, the current offer stays.
				OfferTemplate offer = null;
				String mapoffre = carte.getConcaOffre();
				if(mapoffre.equals(ENERGEO)){
					offer = offerTemplateService.findByCode(OFFER_ENERGEO);
				}
				if(mapoffre.equals(CCPRO)){
					offer = offerTemplateService.findByCode(OFFER_CCPRO);
				}
				if (offer != null) {
					subscription.setOffer(offer);
					subscription.setCfValue("cf_offre_carte", carte.getConcaOffre());
					if (offer.getCode().equals(OFFER_ENERGEO)) {
						if(carte.getEnergeo().getDateExpirationEnergeo()!=null){
							subscription.setCfValue("cf_date_expiration_energeo", carte.getEnergeo().getDateExpirationEnergeo());
						}
						energeoToCF(carte.getEnergeo(), subscription);
					}
					if (offer.getCode().equals(OFFER_CCPRO)) {
						ccproToCF(carte.getCcpro(), subscription);
					}
				}
			}
			// Badge fields are refreshed for the current badge value; fields stored for a previous
			// badge type are not cleared.
			String badge = carte.getConcaBadge();
			if(LIBERT.equals(badge)){
				subscription.setCfValue("cf_type_badge", "LIBERT");
				libertToCF(carte.getLibert(), subscription);
				if(carte.getLibert().getNumBadgeLiberT()!=null){
					subscription.setCfValue("cf_LiberT_num", carte.getLibert().getNumBadgeLiberT());
				}
				if (carte.getLibert().getStatutBadgeLiberT() != null) {
					if (FACTURABLE.equals(carte.getLibert().getStatutBadgeLiberT()) ||
							NON_FACTURABLE.equals(carte.getLibert().getStatutBadgeLiberT() )) {
					subscription.setCfValue("cf_LiberT_statut", carte.getLibert().getStatutBadgeLiberT());
					}
				}
				if(carte.getLibert().getDateEncodageLiberT()!=null){
					subscription.setCfValue("cf_LiberT_date_encodage", SDF.parse(carte.getLibert().getDateEncodageLiberT()));
				}
				if(carte.getLibert().getDateStatutLiberT()!=null){
					subscription.setCfValue("cf_LiberT_date_statut", SDF.parse(carte.getLibert().getDateStatutLiberT()));
				}
			}
			if (EUROTOLL.equals(badge)) {
				subscription.setCfValue("cf_type_badge", "EUROTOLL");
                eurotollToCF(carte.getEurotoll(), subscription);
				if(carte.getEurotoll().getNumBadgeEurotoll()!=null){
					subscription.setCfValue("cf_eurotoll_num", carte.getEurotoll().getNumBadgeEurotoll());
				}
				if (carte.getEurotoll().getStatutBadgeEurotoll() != null) {
					if (FACTURABLE.equals(carte.getEurotoll().getStatutBadgeEurotoll()) ||
							NON_FACTURABLE.equals(carte.getEurotoll().getStatutBadgeEurotoll())) {
					subscription.setCfValue("cf_eurotoll_statut", carte.getEurotoll().getStatutBadgeEurotoll());
				}
				}
				if(carte.getEurotoll().getDateEncodageEurotoll()!=null){
					subscription.setCfValue("cf_eurotoll_date_encodage", SDF.parse(carte.getEurotoll().getDateEncodageEurotoll()));
				}
				if(carte.getEurotoll().getDateStatutEurotoll()!=null){
					subscription.setCfValue("cf_eurotoll_date_status", SDF.parse(carte.getEurotoll().getDateStatutEurotoll()));
				}
			}
			subscription.setCfValue("cf_option_lavage", carte.getOptions().isLavage());
			subscription.setCfValue("cf_option_centre_auto", carte.getOptions().isCentreAuto());
			subscription.setCfValue("cf_option_achat_boutique", carte.getOptions().isAchatBoutique());
			// Explicit update, since this subscription was loaded by code and modified in memory.
			subscriptionService.update(subscription);
			return subscription;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new BusinessException(e);
		}
	}

    /**
     * Writes the Eurotoll management fee periods only when the list is non-empty.
     */
    private void eurotollToCF(Eurotoll eurotoll, Subscription subscription) throws ParseException {
        ArrayList<Frais> fge = eurotoll.getFraisGestionEurotoll();
        if(fge != null && !fge.isEmpty()){
            addPriceToCF2(subscription, fge, "cf_eurotoll_gestion");
        }
    }

    /**
     * Each of the three LiberT price lists is written only when present; an absent list keeps
     * whatever periods the field already holds.
     */
    private void libertToCF(Libert libert, Subscription subscription) throws ParseException {
		ArrayList<Frais> fgl = libert.getFraisGestionLiberT();
		if(fgl != null){
			addPriceToCF2(subscription, fgl, "cf_prx_LiberT_gestion");
		}
		ArrayList<Frais> tal = libert.getTarifAnnuelliberT();
		if(tal != null){
			addPriceToCF2(subscription, tal, "cf_prx_LiberT_abo_annu");
		}
		ArrayList<Frais> tml = libert.getTarifMensuelLiberT();
		if(tml != null){
			addPriceToCF2(subscription, tml, "cf_prx_LiberT_abo_mens");
		}
    }

    /**
     * Writes the monthly and fortnightly CCPRO price lists when they are present.
     */
    private void ccproToCF(Ccpro ccpro, Subscription subscription) throws ParseException {
        ArrayList<Frais> tmc = ccpro.getTarifMensuelCcpro();
        if(tmc != null){
            addPriceToCF2(subscription, tmc, "cf_ccpro_abo_mensuel");
        }
		ArrayList<Frais> tqc = ccpro.getTarifQuinzaineCcpro();
		if(tqc != null){
			addPriceToCF2(subscription, tqc, "cf_ccpro_abo_quinz");
		}
    }

	/**
	 * Writes the four Energeo fee lists to their custom fields, skipping absent ones.
	 */
	private void energeoToCF(Energeo energeo, Subscription subscription) throws ParseException {
		ArrayList<Frais> fee = energeo.getFraisEmissionEnergeo();
		if(fee != null){
			addPriceToCF2(subscription, fee, "cf_prx_energeo_emission");
		}
		ArrayList<Frais> fge = energeo.getFraisGestionEnergeo();
		if(fge != null){
			addPriceToCF2(subscription, fge, "cf_prx_energeo_gestion_non_pref");
		}
		ArrayList<Frais> fgpe = energeo.getFraisGestionPrefEnergeo();
		if(fgpe != null){
			addPriceToCF2(subscription, fgpe, "cf_prx_energeo_gestion_pref");
		}
		ArrayList<Frais> fre = energeo.getFraisRenouvellementEnergeo();
		if(fre != null){
			addPriceToCF2(subscription, fre, "cf_prx_energeo_renouv");
		}


	}
	@Deprecated
	protected void addPriceToCF(Subscription subscription, ArrayList<Frais> price, String cf) throws ParseException {
		if(price.size() == 1){
			DatePeriod datePeriod = new DatePeriod();
			datePeriod.setFrom(SDF.parse(price.get(0).getDateDebut()));
			datePeriod.setTo(getEndDatePeriode());
			subscription.setCfValue(cf, datePeriod, null, price.get(0).getPrix());
		} else {
			for (int i = 0 ; i< price.size(); i++){
				DatePeriod datePeriod = new DatePeriod();
				if (i<price.size()-1){
					datePeriod.setFrom(SDF.parse(price.get(i).getDateDebut()));
					datePeriod.setTo(SDF.parse(price.get(i+1).getDateDebut()));
				} else {
					datePeriod.setFrom(SDF.parse(price.get(i).getDateDebut()));
					datePeriod.setTo(getEndDatePeriode());
				}
				subscription.setCfValue(cf, datePeriod, null, price.get(i).getPrix());
			}
		}
	}

	/**
	 * Fixed end date used by addPriceToCF for the open final period.
	 */
	public static Date getEndDatePeriode() {
		return stringToDate("9999-12-31", "yyyy-MM-dd");
	}

	/**
	 * Uses the ParsePosition overload, which returns null instead of throwing when the text does
	 * not match the format.
	 */
	public static Date stringToDate(String date, String format) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		return simpleDateFormat.parse(date, new ParsePosition(0));
	}
	/**
	 * Replaces the versioned custom field with one period per fee. Each period starts at the fee's
	 * dateDebut, parsed with DATEFORMAT, has no end date, and gets a priority from 0 upward in
	 * list order. For fees [10 from A, 12 from B], it writes 10 with priority 0 and 12 with
	 * priority 1.
	 */
	protected static void addPriceToCF2(Subscription subscription, ArrayList<Frais> prices, String cf) {
		// Existing values are removed first so that a resend replaces the periods instead of
		// adding to the old ones.
		if (subscription.getCfValue(cf) != null) {
			subscription.removeCfValue(cf);
		}
		int priority = 0;
		for (Frais frais : prices) {
			DatePeriod datePeriod = new DatePeriod(frais.getDateDebut(), null, DATEFORMAT);
			subscription.setCfValue(cf, datePeriod, priority++, frais.getPrix());
		}
	}
	/**
	 * One price from the card JSON: an amount and its start date as dd/MM/yyyy text.
	 */
	public static class Frais{
		private double prix;
		private String dateDebut;

		public double getPrix() {
			return prix;
		}

		public String getDateDebut() {
			return dateDebut;
		}
	}
	/**
	 * Energeo section of the card JSON: four fee lists and the expiry date, which is stored as raw
	 * text rather than parsed.
	 */
	public static class Energeo {
		private ArrayList<Frais> fraisEmissionEnergeo;
		private ArrayList<Frais> fraisGestionEnergeo;
		private ArrayList<Frais> fraisGestionPrefEnergeo;
		private ArrayList<Frais> fraisRenouvellementEnergeo;
		private String dateExpirationEnergeo;

		public ArrayList<Frais> getFraisEmissionEnergeo() {
			return fraisEmissionEnergeo;
		}

		public ArrayList<Frais> getFraisGestionEnergeo() {
			return fraisGestionEnergeo;
		}

		public ArrayList<Frais> getFraisGestionPrefEnergeo() {
			return fraisGestionPrefEnergeo;
		}

		public ArrayList<Frais> getFraisRenouvellementEnergeo() {
			return fraisRenouvellementEnergeo;
		}

		public String getDateExpirationEnergeo() {
			return dateExpirationEnergeo;
		}
	}
	/**
	 * LiberT badge section: badge number, status and its dates as text, three price lists and the
	 * monthly-billing flag, which is stored as 1 or 0.
	 */
	public static class Libert {
		private String numBadgeLiberT;
		private String statutBadgeLiberT;
		private String dateEncodageLiberT;
		private String dateStatutLiberT;
		private ArrayList<Frais> fraisGestionLiberT;
		private ArrayList<Frais> tarifAnnuelliberT;
		private ArrayList<Frais> tarifMensuelLiberT;
		private boolean factuMensuelLiberT;

		public String getNumBadgeLiberT() {
			return numBadgeLiberT;
		}

		public String getStatutBadgeLiberT() {
			return statutBadgeLiberT;
		}

		public String getDateEncodageLiberT() {
			return dateEncodageLiberT;
		}

		public String getDateStatutLiberT() {
			return dateStatutLiberT;
		}

		public ArrayList<Frais> getFraisGestionLiberT() {
			return fraisGestionLiberT;
		}

		public ArrayList<Frais> getTarifAnnuelliberT() {
			return tarifAnnuelliberT;
		}

		public ArrayList<Frais> getTarifMensuelLiberT() {
			return tarifMensuelLiberT;
		}

		public boolean isFactuMensuelLiberT() {
			return factuMensuelLiberT;
		}
	}
	/**
	 * CCPRO section: fortnightly and monthly price lists.
	 */
	public static class Ccpro {
		private ArrayList<Frais> tarifQuinzaineCcpro;
		private ArrayList<Frais> tarifMensuelCcpro;

		public ArrayList<Frais> getTarifQuinzaineCcpro() {
			return tarifQuinzaineCcpro;
		}

		public ArrayList<Frais> getTarifMensuelCcpro() {
			return tarifMensuelCcpro;
		}
	}
	/**
	 * Eurotoll badge section: badge number, status, dates as text and management fees.
	 */
	public static class Eurotoll {
		private String numBadgeEurotoll;
		private String statutBadgeEurotoll;
		private String dateEncodageEurotoll;
		private String dateStatutEurotoll;
		private ArrayList<Frais> fraisGestionEurotoll;

		public String getNumBadgeEurotoll() {
			return numBadgeEurotoll;
		}

		public String getStatutBadgeEurotoll() {
			return statutBadgeEurotoll;
		}

		public String getDateEncodageEurotoll() {
			return dateEncodageEurotoll;
		}

		public String getDateStatutEurotoll() {
			return dateStatutEurotoll;
		}

		public ArrayList<Frais> getFraisGestionEurotoll() {
			return fraisGestionEurotoll;
		}
	}
	/**
	 * Service option flags copied into three boolean custom fields on create and update.
	 */
	public static class Options {
		private boolean lavage;
		private boolean achatBoutique;
		private boolean centreAuto;

		public boolean isLavage() {
			return lavage;
		}

		public boolean isAchatBoutique() {
			return achatBoutique;
		}

		public boolean isCentreAuto() {
			return centreAuto;
		}
	}
	/**
	 * Root of the card JSON held in cf_contenu. Contract number and concaId build every account
	 * and subscription code; concaOffre and concaBadge pick the offer and badge branches. The
	 * nested sections are dereferenced without null checks in several places, so they need to be
	 * present.
	 */
	public static class Carte {
		private String contratNumero;
		private String numeroCarte;
		private String concaId;
		private String concaStatus;
		private String concaDate;
		private String concaDateExpedition;
		private String concaOffre;
		private String concaBadge;
		private Energeo energeo;
		private Libert libert;
		private Ccpro ccpro;
		private Eurotoll eurotoll;
		private Options options;
		public boolean concaDuplicata;

		public String getContratNumero() {
			return contratNumero;
		}

		public String getNumeroCarte() {
			return numeroCarte;
		}

		public String getConcaId() {
			return concaId;
		}

		public String getConcaStatus() {
			return concaStatus;
		}

		public String getConcaDate() {
			return concaDate;
		}

		public String getConcaDateExpedition() {
			return concaDateExpedition;
		}


		public String getConcaOffre() {
			return concaOffre;
		}

		public String getConcaBadge() {
			return concaBadge;
		}

		public Energeo getEnergeo() {
			return energeo;
		}

		public Libert getLibert() {
			return libert;
		}

		public Ccpro getCcpro() {
			return ccpro;
		}

		public Eurotoll getEurotoll() {
			return eurotoll;
		}

		public Options getOptions() {
			return options;
		}
	}
}
