/*
 * Processes staged card records held in the CT_CARTE_MAJ_TEMP custom table. Each row still marked
 * A_TRAITER carries a JSON card payload, which is parsed into Carte and validated against its
 * customer. It is then applied to the card subscription whose code is built from the contract
 * number and card id: a missing one is created, together with its user account and access, and an
 * existing one is updated. Dated prices and statuses become custom-field values, and offer, badge
 * and transaction products are activated or terminated to match. Each row's outcome is written
 * back as TRAITE or EN_ERREUR, with an error message and code where there is one.
 */
package leclerc.siplec.ccpro.beans.mdd;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionManagement;
import jakarta.ejb.TransactionManagementType;
import jakarta.inject.Inject;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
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
import org.meveo.admin.util.pagination.PaginationConfiguration;
import org.meveo.api.billing.SubscriptionApi;
import org.meveo.model.DatePeriod;
import org.meveo.model.admin.Seller;
import org.meveo.model.billing.BillingAccount;
import org.meveo.model.billing.ChargeInstance;
import org.meveo.model.billing.InstanceStatusEnum;
import org.meveo.model.billing.RecurringChargeInstance;
import org.meveo.model.billing.ServiceInstance;
import org.meveo.model.billing.Subscription;
import org.meveo.model.billing.SubscriptionStatusEnum;
import org.meveo.model.billing.SubscriptionTerminationReason;
import org.meveo.model.billing.UserAccount;
import org.meveo.model.catalog.OfferTemplate;
import org.meveo.model.catalog.OneShotChargeTemplate;
import org.meveo.model.crm.Customer;
import org.meveo.model.crm.CustomerCategory;
import org.meveo.model.crm.custom.CustomFieldValue;
import org.meveo.model.crm.custom.CustomFieldValues;
import org.meveo.model.mediation.Access;
import org.meveo.model.shared.DateUtils;
import org.meveo.service.admin.impl.SellerService;
import org.meveo.service.billing.impl.BillingAccountService;
import org.meveo.service.billing.impl.BillingCycleService;
import org.meveo.service.billing.impl.OneShotChargeInstanceService;
import org.meveo.service.billing.impl.RecurringChargeInstanceService;
import org.meveo.service.billing.impl.ServiceInstanceService;
import org.meveo.service.billing.impl.SubscriptionService;
import org.meveo.service.billing.impl.UserAccountService;
import org.meveo.service.catalog.impl.CalendarBankingService;
import org.meveo.service.catalog.impl.CalendarService;
import org.meveo.service.catalog.impl.OfferTemplateService;
import org.meveo.service.catalog.impl.OneShotChargeTemplateService;
import org.meveo.service.crm.impl.CustomerCategoryService;
import org.meveo.service.crm.impl.CustomerService;
import org.meveo.service.crm.impl.SubscriptionTerminationReasonService;
import org.meveo.service.custom.CustomTableService;
import org.meveo.service.medina.impl.AccessService;

/**
 * Bean-managed transactions: demarcation is left to the inherited TransactionManagingService and
 * its execOnCT loop, not to the container.
 */
@Stateless
@TransactionManagement(TransactionManagementType.BEAN)
public class CreateUpdateCarteService extends TransactionManagingService{


    /**
     * Offer and badge values expected in the payload (CCPRO, ENERGEO, LIBER-T, EUROTOLL), each
     * paired with the product or offer code it selects.
     */
    public static final String CCPRO = "CCPRO";
    public static final String PROD_CARTE_CCPRO = "PROD_CARTE_CCPRO";
    public static final String PROD_CARTE_ENERGEO = "PROD_CARTE_ENERGEO";
    /**
     * Termination reason code looked up in terminateProductIfActive for every product it stops.
     */
    public static final String TERMINATE_SERVICE = "ARRET_BO";
    public static final String ENERGEO = "ENERGEO";
    public static final String PROD_LIBERT = "PROD_LIBERT";
    public static final String PROD_EUROTOLL = "PROD_EUROTOLL";
    public static final String LIBERT = "LIBER-T";
    public static final String EUROTOLL = "EUROTOLL";
    public static final String PROD_CARTE_TRANSAC = "PROD_CARTE_TRANSAC";
    public static final String OFFER_ENERGEO = "OFFER_ENERGEO";
    public static final String SIPLEC = "SIPLEC";
    public static final String OFFER_CCPRO = "OFFER_CCPRO";
    /**
     * Status strings as they arrive in the payload; note the space in "Non Facturable", while the
     * subscription stores "NonFacturable" in the LiberT and contract status fields.
     */
    public static final String FACTURABLE = "Facturable";
    public static final String NON_FACTURABLE = "Non Facturable";
    public static final String CYC_CLIENT_MENSUEL = "CYC_CLIENT_MENSUEL";
    public static final String CYC_CLIENT_QUINZAINE = "CYC_CLIENT_QUINZAINE";
    /**
     * Custom fields holding a time-dated 1/0 billable flag, with values added over time at
     * increasing priorities by addValueToCfStatus.
     */
    public static final String CF_CARTE_FACTURABLE = "cf_carte_facturable";
    public static final String CF_BADGE_FACTURABLE = "cf_badge_facturable";
    @Inject
    protected CustomTableService customTableService;
    @Inject
    protected UserAccountService userAccountService;
    @Inject
    protected SubscriptionService subscriptionService;
    @Inject
    protected SellerService sellerService;
    @Inject
    protected OfferTemplateService offerTemplateService;
    @Inject
    protected BillingAccountService billingAccountService;
    @Inject
    protected AccessService accessService;
    @Inject
    protected CustomerService customerService;

    @Inject
    protected ActivateService activateService;
    @Inject
    protected ServiceInstanceService serviceInstanceService;
    
    @Inject
    protected SubscriptionTerminationReasonService subscriptionTerminationReasonService;
    @Inject
    protected CalendarBankingService calendarBankingService;
    @Inject
    protected CustomerCategoryService customerCategoryService;
    @Inject
    protected SubscriptionApi subscriptionApi;
    @Inject
    protected CalendarService calendarService;
    @Inject
    protected OneShotChargeInstanceService oneShotChargeInstanceService;
    @Inject
    protected OneShotChargeTemplateService oneShotChargeTemplateService;

    @Inject
    protected BillingCycleService billingCycleService;

    @Inject
    protected RecurringChargeInstanceService recurringChargeInstanceService;
    /**
     * Staging table code and its column codes: cf_contenu holds the JSON, cf_statut moves from
     * A_TRAITER to TRAITE or EN_ERREUR, and the error and date columns are filled by status().
     */
    private static final String TAB_CARTE_MAJ_TEMP = "CT_CARTE_MAJ_TEMP";
    private static final String CF_STATUT = "cf_statut";
    private static final String CF_CONTENU = "cf_contenu";
    private static final String CF_ID_CONTRAT_CARTE = "cf_id_contrat_carte";
    private static final String CF_MESSAGE_ERREUR = "cf_message_erreur";
    private static final String CF_CODE_ERREUR = "cf_code_erreur";
    private static final String CF_DATE_TRAITEMENT = "cf_date_traitement";


    /**
     * Writes the outcome of one row back to the staging table; valuesStatuts must already hold the
     * row "id" (put by createOrUpdate) so the update targets that row. Message and code are only
     * written when a message is given, so a success call leaves earlier error columns untouched.
     */
    public void status(Map<String, Object> valuesStatuts, String statut, String message, String codeErreur) {
        valuesStatuts.put(CF_STATUT, statut);
        if (message != null) {
            valuesStatuts.put(CF_MESSAGE_ERREUR, message);
            valuesStatuts.put(CF_CODE_ERREUR, codeErreur);
        }
        // The processing date is stamped on every call, success or failure.
        valuesStatuts.put(CF_DATE_TRAITEMENT, new Date());
        customTableService.update(TAB_CARTE_MAJ_TEMP, valuesStatuts);
    }

    /**
     * Entry point for the job: execOnCT iterates the staging rows whose cf_statut is A_TRAITER and
     * hands each row map, with the job context, to createOrUpdate.
     */
    public void createUpdateCarte(JobScript.JobContext jobContext)
            throws BusinessException {
        execOnCT(
                jobContext,
                TAB_CARTE_MAJ_TEMP,
                Map.of(CF_STATUT, "A_TRAITER"),
                (c, map) -> createOrUpdate(map, c),
                1
        );
    }

    /**
     * Handles one staging row: parse, validate, then update or create the card subscription and
     * align its products, recording TRAITE or EN_ERREUR. Validation and create/update failures
     * write EN_ERREUR before returning the error result.
     */
    private HandlingResult createOrUpdate(Map<String, Object> carteEntry, JobScript.JobContext jobContext) {
        Map<String, Object> valuesStatuts = new HashMap<>();
        String idContratCarte = (String) carteEntry.get(CF_ID_CONTRAT_CARTE);
        String carteContenu = (String) carteEntry.get(CF_CONTENU);
        // The row id is copied first so every later status() call updates this same row.
        valuesStatuts.put("id", carteEntry.get("id"));
        Carte carte = parseCarte(carteContenu);
        // A payload Jackson cannot read returns an error without calling status(), so this method
        // writes no EN_ERREUR status for it.
        if (carte == null) return HandlingResult.error("Impossible de charger la crate " + idContratCarte + " a partir de json");

        // verifCarte writes its own EN_ERREUR status, so only the returned error is propagated
        // here.
        HandlingResult carteVerif = verifCarte(carte, jobContext, valuesStatuts);
        if (carteVerif.type == HandlingResult.ResultType.ERROR) return carteVerif;

        // The subscription code is contratNumero-SUB-concaId; e.g. contract "C123" and card "42"
        // give "C123-SUB-42". Its existence alone chooses update over creation.
        Subscription carteSub = getCarteSubscription(carte);
        if (carteSub != null) {
            // updateCarte looks the same code up again and persists the changed fields before
            // products are aligned.
            var subscriptionUpdateResult = updateCarte(carte, valuesStatuts, jobContext);
            // A null subscription in the result means a validation or parsing error, carried as
            // message and code.
            if (subscriptionUpdateResult.created == null) {
                status(valuesStatuts, "EN_ERREUR", subscriptionUpdateResult.error, subscriptionUpdateResult.code);
                return HandlingResult.error(subscriptionUpdateResult.error, subscriptionUpdateResult.code);
            }
            var sub = subscriptionUpdateResult.created;
            activateOrTerminateProduct(sub, carte);
        }
        else {
            // createCarte returns null only when the billing account contratNumero-BA does not
            // exist, reported with the generic message and no code.
            SubscriptionCreationResult subscriptionCreationResult = createCarte(carte, valuesStatuts, jobContext);
            if (subscriptionCreationResult == null) {
                status(valuesStatuts, "EN_ERREUR", "Error carte creation", null);
                return HandlingResult.error("Error carte creation");
            }
            if (subscriptionCreationResult.created == null) {
                status(valuesStatuts, "EN_ERREUR", subscriptionCreationResult.error, subscriptionCreationResult.code);
                return HandlingResult.error(subscriptionCreationResult.error, subscriptionCreationResult.code);
            }
            var sub = subscriptionCreationResult.created;

            // Calls the public overload, which activates the transaction product plus the offer
            // and badge products in one request.
            activateProductIfInactive(sub, carte);
        }

        // Reached only after every step succeeded; errors returned earlier never reach this line.
        status(valuesStatuts, "TRAITE", null, null);

        return HandlingResult.SUCCESS;
    }

    /**
     * Seeds each price field of a new subscription with 0.0 over an open period at priority 0, so
     * every price field exists even when the payload gives no prices for it. The *ToCF methods
     * remove and rebuild a field when the payload does carry prices.
     */
    private Subscription initCarte(Subscription subscription) {
        subscription.setCfValue("cf_ccpro_abo_mensuel", new DatePeriod(), 0, 0D);
        subscription.setCfValue("cf_ccpro_abo_quinz", new DatePeriod(), 0, 0D);
        subscription.setCfValue("cf_prx_LiberT_abo_annu", new DatePeriod(), 0, 0D);
        subscription.setCfValue("cf_prx_LiberT_abo_mens", new DatePeriod(), 0, 0D);
        subscription.setCfValue("cf_prx_LiberT_gestion", new DatePeriod(), 0, 0D);
        subscription.setCfValue("cf_prx_energeo_emission", new DatePeriod(), 0, 0D);
        subscription.setCfValue("cf_prx_energeo_gestion_non_pref", new DatePeriod(), 0, 0D);
        subscription.setCfValue("cf_prx_energeo_gestion_pref", new DatePeriod(), 0, 0D);
        subscription.setCfValue("cf_prx_energeo_renouv", new DatePeriod(), 0, 0D);
        subscription.setCfValue("cf_prx_energeo_carte_de_remplacement", new DatePeriod(), 0, 0D);
        subscription.setCfValue("cf_eurotoll_gestion", new DatePeriod(), 0, 0D);
        return subscription;
    }

    /**
     * Brings an existing subscription's products in line with the payload: the other offer product
     * and other badge product are terminated as of now and the chosen ones activated. Offer
     * products activate at the subscription date; the LiberT badge activates three business days
     * after its encoding date. A null badge terminates both badge products; an unrecognised offer
     * or badge value leaves the corresponding products untouched.
     */
    private void activateOrTerminateProduct(Subscription sub, Carte carte) {
        if (CCPRO.equals(carte.getConcaOffre())) {
            // Terminate before activate so the card never ends with both offer products active.
            terminateProductIfActive(sub, PROD_CARTE_ENERGEO, new Date());
            activateProductIfInactive(sub, PROD_CARTE_CCPRO, sub.getSubscriptionDate());
        }
        if (ENERGEO.equals(carte.getConcaOffre())) {
            terminateProductIfActive(sub, PROD_CARTE_CCPRO, new Date());
            activateProductIfInactive(sub, PROD_CARTE_ENERGEO, sub.getSubscriptionDate());
            updateDateChRenouvEnergeo(sub);
        }

        // No badge in the payload means the card has lost it, so both badge products are stopped.
        if (carte.getConcaBadge() == null) {
            terminateProductIfActive(sub, PROD_EUROTOLL, new Date());
            terminateProductIfActive(sub, PROD_LIBERT, new Date());
        }
        if (EUROTOLL.equals(carte.getConcaBadge())) {
            terminateProductIfActive(sub, PROD_LIBERT, new Date());
            activateProductIfInactive(sub, PROD_EUROTOLL, sub.getSubscriptionDate());
        }
        if (LIBERT.equals(carte.getConcaBadge())) {
            terminateProductIfActive(sub, PROD_EUROTOLL, new Date());
            // Without an encoding date the LiberT product is not activated at all, since no start
            // date can be derived.
            if (carte.getLibert().getDateEncodageLiberT() != null) {
                try {
                    Date date = sdf.parse(carte.getLibert().getDateEncodageLiberT());
                    // E.g. encoding "10/01/2024" plus 3 business days; the exact result depends on
                    // the banking calendar. A parse or calendar failure is only logged and the
                    // activation skipped.
                    date = addBDtoDate(date);
                    activateProductIfInactive(sub, PROD_LIBERT, date);
                } catch (Exception e) {
                    log.error("La date encodage LiberT est erronée");
                }
            }
        }
        // Runs last, after product alignment, for every offer and badge combination.
        applyDuplicata(sub, carte);
    }

    /**
     * Returns true only when the payload carries an expedition date different from the stored
     * cf_date_expedition_carte, in which case the new date is stored and the subscription
     * persisted. A missing payload date, an equal date, or any exception returns false; an absent
     * stored date makes the equals call throw and so also yields false.
     */
    private boolean updateDateExpedition(Carte carte, Subscription subscription){
        try {
            if(carte.getConcaDateExpedition() == null)
            return false;
            Date dateExpedition = sdf.parse(carte.getConcaDateExpedition());
            // Compared before overwriting: this comparison is what makes a duplicate card bill
            // only once per new expedition date.
            Date oldDateExpedition = (Date) subscription.getCfValue("cf_date_expedition_carte");
            if(oldDateExpedition.equals(dateExpedition)){
            return false;
            }
            subscription.setCfValue("cf_date_expedition_carte", dateExpedition);
            subscriptionService.update(subscription);
            return true;
        } catch (Exception e) {
            log.error("can not update cf_date_expedition_carte with msg : {}", e.getMessage());
            return false;
        }
    }

    /**
     * Bills the Energeo replacement charge for a duplicate card. It fires only when the expedition
     * date changed, the offer is ENERGEO and the duplicate flag is set, so re-sending an unchanged
     * record does not charge twice. Failures are logged and swallowed, so they never fail the row.
     */
    private void applyDuplicata(Subscription sub, Carte carte){
        try {
           // Evaluated first on purpose: the stored expedition date is updated even for
           // non-Energeo or non-duplicate cards.
           boolean isUpdated = updateDateExpedition(carte, sub);
            if(!isUpdated) return;
            // The one-shot charge is applied dated now; the many null arguments are passed through
            // to the charge service as given.
            if (ENERGEO.equals(carte.getConcaOffre()) && carte.isConcaDuplicata()) {
                OneShotChargeTemplate chargeRemplacement = oneShotChargeTemplateService.findByCode("CH_ENERGEO_REMPLACEMENT_CARTE");

                oneShotChargeInstanceService.instantiateAndApplyOneShotCharge(sub, null, chargeRemplacement,
                    null, new Date(), null, null, null,
                    null, null, null, null, null,
                    null, true, null,
                    false, null);
            }
            
        } catch (Exception e) {
            log.error("cannot apply charge CH_ENERGEO_REMPLACEMENT_CARTE in sub_code {} with error : {}", sub.getCode(), e.getMessage());
        }
    }
    
    /**
     * Activates one product when no active instance of it exists on the subscription. The map from
     * makeProductToActivate carries the subscription date, which is then overwritten with
     * changeDate, so the caller's date wins.
     */
    private void activateProductIfInactive(Subscription sub, String serviceCodeActivate, Date changeDate) {
        if (!isProductActive(sub, serviceCodeActivate, changeDate)) {
            Map<String, Object> product = makeProductToActivate(sub, serviceCodeActivate);
            product.put("date", changeDate);
            activateService.activateProduct(sub, List.of(product));
        }
    }

   

    /**
     * Terminates every active instance of productCode at dateTermination with the ARRET_BO reason.
     * The reason is looked up on every call, even when nothing is active.
     */
    private void terminateProductIfActive(Subscription sub, String productCode, Date dateTermination) {
        SubscriptionTerminationReason subscriptionTerminationReason = subscriptionTerminationReasonService.findByCodeReason(TERMINATE_SERVICE);
        if(isProductActive(sub, productCode, dateTermination)){
            List<ServiceInstance> list = findActiveService(sub, productCode, dateTermination)
                    .collect(Collectors.toList());
            for (ServiceInstance service : list) {
                // The last argument is the literal string "0", passed to the termination service
                // as is.
                serviceInstanceService.terminateService(service, dateTermination, subscriptionTerminationReason, String.valueOf(0));
            }
        }
    }

    /**
     * All instances with this product code on the subscription (looked up by subscription code)
     * whose status is ACTIVE; instances in any other status are ignored.
     */
    protected Stream<ServiceInstance> findActiveService(Subscription sub, String productCode, Date date) {
        return serviceInstanceService.findByCodeAndCodeSubscription(
            productCode, sub.getCode()
        )
        .stream()
        // The date is not checked: any active instance matches.
        .filter(serviceInstance -> serviceInstance.getStatus().equals(InstanceStatusEnum.ACTIVE));
    }
    
    /**
     * Builds the single-product map shape that activateService expects: "code" plus "date",
     * defaulting to the subscription date.
     */
    protected Map<String, Object> makeProductToActivate(Subscription subscription, String prodCarte) {
        Map<String, Object> product = new HashMap<>();
        product.put("code", prodCarte);
        product.put("date", subscription.getSubscriptionDate());
        return product;
    }

   

    /**
     * True when at least one ACTIVE instance of the product exists, whatever its dates.
     */
    protected boolean isProductActive(Subscription sub, String prodCode, Date date) {
        return findActiveService(sub, prodCode, date).findAny().isPresent();
    }

    /**
     * Creates a new card: finds the contract's billing account, reuses or creates the card's user
     * account, builds the subscription and, when that validates, persists it and attaches an
     * access. With contract "C123" and card "42" it uses codes "C123-BA" and "C123-UA-42". Returns
     * null without side effects when the billing account is missing.
     */
    private SubscriptionCreationResult createCarte(
            Carte carte,
            Map<String, Object> valuesStatuts,
            JobScript.JobContext jobContext
    ) {
        BillingAccount billingAccount = billingAccountService.findByCode(carte.getContratNumero() + "-BA");
        UserAccount userAccount = userAccountService.findByCode(carte.getContratNumero() + "-UA-" + carte.getConcaId());
        // The user account is created before the subscription is validated, so it persists even if
        // createSubscription then rejects the card.
        if (billingAccount != null) {
            if(userAccount == null){
                userAccount = createUserAccount(billingAccount, carte.getConcaId(), carte.getContratNumero());
            }
            SubscriptionCreationResult res = createSubscription(carte, userAccount);
            // Only a validated subscription is saved; the access must follow creation because it
            // references the persisted subscription.
            if (res.created != null) {
                subscriptionService.create(res.created);
                createAccess(res.created, carte.getConcaId());
            }
            return res;
        }
        return null;
    }

    /**
     * Registers the card id as the access user id of the subscription, tying usage by that card id
     * to this subscription.
     */
    private Access createAccess(Subscription subscription, String concaId) {
        Access access = new Access();
        access.setAccessUserId(concaId);
        access.setSubscription(subscription);
        accessService.create(access);
        return access;
    }

    /**
     * The user account code follows contratNumero-UA-concaId, the same pattern createCarte
     * searches for, so a rerun finds and reuses it.
     */
    private UserAccount createUserAccount(BillingAccount billingAccount, String concaId, String contratNumero) {
        UserAccount userAccount = new UserAccount();
        userAccount.setCode(contratNumero + "-UA-" + concaId);
        userAccount.setBillingAccount(billingAccount);
        userAccountService.create(userAccount);
        return userAccount;
    }

    /**
     * Loads the card subscription by code and applies the payload through updateSubscription,
     * turning its error into a failed result. When no subscription exists the result carries a
     * null subscription, which createOrUpdate treats as a failure with a null message.
     */
    private SubscriptionCreationResult updateCarte(
            Carte carte,
            Map<String, Object> valuesStatuts,
            JobScript.JobContext jobContext
    ) {
        Subscription subscription = subscriptionService.findByCode(carte.getContratNumero() + "-SUB-" + carte.getConcaId());
        if (subscription != null) {
            var subscriptionupdateResult = updateSubscription(carte, subscription);
            if (subscriptionupdateResult.created == null) {
                return new SubscriptionCreationResult(subscriptionupdateResult.error, subscriptionupdateResult.code);
            }
        } else {
            log.debug("ConcaId est utilisé par dans une autre souscritpion");
        }
        return new SubscriptionCreationResult(subscription);
    }

    /**
     * The single place computing the card subscription code contratNumero-SUB-concaId; other
     * methods build the same string inline.
     */
    protected String subCode(Carte carte) {
        return carte.getContratNumero() + "-SUB-" + carte.getConcaId();
    }

    private Subscription getCarteSubscription(Carte carte) {
        return subscriptionService.findByCode(subCode(carte));
    }

    /**
     * Rejects a payload before any write: a null contract number or card id, an unknown customer
     * code, or a customer category of ACCEPTEUR or EMETTEUR. Each rejection records EN_ERREUR with
     * its code; codes CARTE000 and CARTE001 are each shared by two different checks, so the
     * message tells them apart.
     */
    private HandlingResult verifCarte(
            Carte carte,
            JobScript.JobContext jobContext,
            Map<String, Object> valuesStatuts
    ) {
        if (carte.getContratNumero() == null) {
            status(valuesStatuts, "EN_ERREUR", "contraNumero est erroné", "CARTE000");
            return HandlingResult.error("contraNumero est erroné", "CARTE000");
        }
        if (carte.getConcaId() == null) {
            status(valuesStatuts, "EN_ERREUR", "concaId est erroné", "CARTE001");
            return HandlingResult.error("concaId est erroné", "CARTE001");
        }
        // The contract number doubles as the customer code.
        Customer customer = customerService.findByCode(carte.getContratNumero());
        if(customer == null) {
            status(valuesStatuts, "EN_ERREUR", "Aucun contrat existant avec le code = "+carte.getContratNumero()+"!", "CARTE000");
            return HandlingResult.error("Aucun contrat existant avec le code = "+carte.getContratNumero()+"!", "CARTE000");
        }
        // The category is reloaded by id so its code can be read even when the customer holds only
        // a reference.
        CustomerCategory customerCategory = customerCategoryService.findById(customer.getCustomerCategory().getId());
        if(("ACCEPTEUR".equals(customerCategory.getCode())) || ("EMETTEUR".equals(customerCategory.getCode()))) {
            status(valuesStatuts, "EN_ERREUR", "La catégorie du compte est ACCEPTEUR/EMETTEUR", "CARTE001");
            return HandlingResult.error("La catégorie du compte est ACCEPTEUR/EMETTEUR", "CARTE001");
        }

        return HandlingResult.SUCCESS;
    }

    /**
     * Maps the JSON into Carte. Fields are private with getters only, so Jackson binds by the
     * getter-derived property names, e.g. "concaDuplicata" and "tarifAnnuelliberT". By default an
     * unknown JSON property also raises a JsonProcessingException, which ends in null here.
     */
    private Carte parseCarte(String carteJson) {
        try {
            // A fresh mapper per call; nothing is shared across rows.
            ObjectMapper om = new ObjectMapper();
            return om.readValue(carteJson, Carte.class);
        } catch (JsonProcessingException jpe) {
            log.error("Json Processing Exception");
            log.error("{}", jpe.getMessage());
            return null;
        }
    }

    /**
     * Reads the A_TRAITER rows of the given table through the custom table service with a status
     * filter, the same selection createUpdateCarte hands to execOnCT.
     */
    private List<Map<String, Object>> getCartesList(String tab_carte_maj_temp) {
        Map<String, Object> filter = new HashMap<>();
        filter.put(CF_STATUT, "A_TRAITER");
        return customTableService.list(tab_carte_maj_temp, new PaginationConfiguration(filter));
    }

 



    


    /**
     * Activation request for a newly created card, sent as one list: the transaction product
     * always, the offer product for CCPRO or ENERGEO, and the badge product for EUROTOLL or
     * LIBER-T. No check for existing instances is made here. Offer and Eurotoll products start at
     * the subscription date; LiberT starts three business days after its encoding date.
     */
    public void activateProductIfInactive(Subscription subscription, Carte carte) {
        List<Map<String, Object>> productList = new ArrayList<>();
        Map<String, Object> product = new HashMap<>();
        product.put("code", PROD_CARTE_TRANSAC);
        // The subscription date was set to the expedition date plus three business days in
        // createSubscription.
        product.put("date", subscription.getSubscriptionDate());
        productList.add(product);
        if (CCPRO.equals(carte.concaOffre)){
            product = new HashMap<>();
            product.put("code", PROD_CARTE_CCPRO);
            product.put("date", subscription.getSubscriptionDate());
            productList.add(product);
        } else if (ENERGEO.equals(carte.concaOffre)){
            product = new HashMap<>();
            product.put("code", PROD_CARTE_ENERGEO);
            product.put("date", subscription.getSubscriptionDate());
            productList.add(product);
        }
        if (EUROTOLL.equals(carte.getConcaBadge())){
           product = new HashMap<>();
           product.put("code", PROD_EUROTOLL);
           product.put("date", subscription.getSubscriptionDate());
           productList.add(product);
        } else if (LIBERT.equals(carte.getConcaBadge())){
            product = new HashMap<>();
            product.put("code", PROD_LIBERT);
            // Default LiberT start is now: it stays in effect when the encoding date is missing or
            // fails to parse; if only the business-day step fails, the raw encoding date is kept.
            Date date = new Date();
            if (carte.getLibert().getDateEncodageLiberT() != null) {
                try {
                    date = sdf.parse(carte.getLibert().getDateEncodageLiberT());
                    date = addBDtoDate(date);
                } catch (Exception e) {
                    log.error("La date encodage LiberT est erronée");
                }
            }
            product.put("date", date);
            productList.add(product);
        }
        // Products are activated before the renewal date update because that update needs the
        // Energeo service instance and its charges to exist.
        activateService.activateProduct(subscription, productList);
        if (ENERGEO.equals(carte.concaOffre)){
            updateDateChRenouvEnergeo(subscription);
        }
    }

    /**
     * Aligns the next charge date of the Energeo renewal charge with the stored
     * cf_date_energeo_expiration. Returns quietly when the subscription has no PROD_CARTE_ENERGEO
     * instance or that instance has no CH_ENERGEO_RENOUVELLEMENT_100 charge.
     */
    private void updateDateChRenouvEnergeo(Subscription subscription) {
        Date dateEnergeoExpiration = (Date) subscription.getCfValue("cf_date_energeo_expiration");
        // Searches the subscription's own instance list and takes the first match, whatever its
        // status.
        Optional<ServiceInstance> serviceInstanceFind = subscription.getServiceInstances().stream().filter(s -> s.getCode().equals(PROD_CARTE_ENERGEO)).findFirst();
        if(serviceInstanceFind.isEmpty()){
            return;
        }
        // Reloaded through the service so its charge instances are read from the persisted
        // instance rather than the in-memory copy.
        ServiceInstance serviceInstance = serviceInstanceService.findById(serviceInstanceFind.get().getId());
        Optional<ChargeInstance> ch_energeo_renouvellement_100 = serviceInstance.getChargeInstances().stream().filter(ch -> ch.getCode().equals("CH_ENERGEO_RENOUVELLEMENT_100")).findFirst();
        if(ch_energeo_renouvellement_100.isEmpty()){
            return;
        }
        // The cast requires that charge code to be a recurring charge; an absent expiration value
        // sets the next charge date to null.
        RecurringChargeInstance chargeInstance = (RecurringChargeInstance) ch_energeo_renouvellement_100.get();
        chargeInstance.setNextChargeDate(dateEnergeoExpiration);
        recurringChargeInstanceService.update(chargeInstance);

    }


    /**
     * Outcome of a create or update: either a subscription, or an error message with its code.
     * Callers test only created == null, so a success must always carry a non-null subscription.
     */
    private static class SubscriptionCreationResult {
        public final Subscription created;
        public final String error;
        public final String code;

        public SubscriptionCreationResult(Subscription created) {
            this.created = created;
            this.error = null;
            this.code = null;
        }

        public SubscriptionCreationResult(String error, String code) {
            this.created = null;
            this.error = error;
            this.code = code;
        }
    };

    /**
     * Outcome of writing one group of prices to custom fields; a false isAdded comes with a
     * message and code, which callers copy into a failed SubscriptionCreationResult.
     */
    private static class AddPrice {
        public final boolean isAdded;
        public final String error;
        public final String code;

        public AddPrice(boolean result) {
            this.isAdded = result;
            this.error = null;
            this.code = null;
        }

        public AddPrice(boolean result, String error, String code) {
            this.isAdded = result;
            this.error = error;
            this.code = code;
        }
    };

    /**
     * Shared day/month/year formatter. SimpleDateFormat is lenient by default, so "32/01/2024"
     * rolls over to 01/02/2024 rather than failing, and parse reads from the start without
     * requiring all of the text.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Parses a dd/MM/yyyy string and adds calendar days; e.g. "28/02/2024" plus 2 gives
     * 01/03/2024, as 2024 has 29 February. Any failure is logged and rethrown as
     * BusinessException.
     */
    private Date parsePlusNDays(String toParse, int toAdd) {
        // The lock makes this method's parse and the calendar work exclusive on the shared
        // formatter.
        synchronized (sdf) {
            try {
                Date parsed = sdf.parse(toParse);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(parsed);

                calendar.add(Calendar.DATE, toAdd);
                return calendar.getTime();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                throw new BusinessException(e);
            }
        }
    }

    /**
     * Builds, without persisting, the subscription for a new card, filling its custom fields and
     * checking the payload as it goes. The first failing check returns its message and code;
     * checks run offer, card id, status, status date, expedition date, badge, then the badge's own
     * fields. An unexpected exception is logged and rethrown as BusinessException.
     */
    private SubscriptionCreationResult createSubscription(Carte carte, UserAccount userAccount) {
        try {
            Subscription subscription = new Subscription();
            // The contract-level subscription contratNumero-SUB, if any, mirrors the card's offer
            // value.
            Subscription subContrat = subscriptionService.findByCode(carte.getContratNumero() + "-SUB");
            // Seeding happens before the price methods, which replace the seeded fields they
            // receive prices for.
            initCarte(subscription);
            Seller seller = sellerService.findByCode(SIPLEC);
            subscription.setSeller(seller);
            subscription.setUserAccount(userAccount);
            subscription.setStatus(SubscriptionStatusEnum.ACTIVE);
            subscription.setCfValue("cf_id_contrat_carte", carte.getConcaId());
            if (carte.getContratNumero() != null) {
                subscription.setCfValue("cf_num_carte", carte.getNumeroCarte());
            }
            OfferTemplate offer = getOffer(carte);
            if (offer == null) {
                return new SubscriptionCreationResult("L'offre est erroné", "CARTE004");
            }
            subscription.setOffer(offer);
            subscription.setCfValue("cf_offre_carte", carte.getConcaOffre());
            subscription.setCfValue("cf_conca_duplicata", carte.isConcaDuplicata() ? 1 : 0);
            subscription.setCode(carte.getContratNumero() + "-SUB-" + carte.getConcaId());
            // The contract subscription is persisted here, before the later checks, so it keeps
            // the new offer value even if the card is then rejected.
            if (subContrat != null) {
                subContrat.setCfValue("cf_offre_carte", carte.getConcaOffre());
                subscriptionService.update(subContrat);
            }
            // Prices are written only for the offer actually resolved; its code decides which
            // price groups apply.
            if (offer.getCode().equals(OFFER_CCPRO)) {
                AddPrice ccpro = ccproToCF(carte.getCcpro(), subscription, "C");
                if (!ccpro.isAdded) return new SubscriptionCreationResult(ccpro.error, ccpro.code);
            }
            // Energeo requires an expiration date on creation (CARTE007); on update it is
            // optional.
            if (offer.getCode().equals(OFFER_ENERGEO)) {
                if (carte.getEnergeo().getDateExpirationEnergeo() == null) {
                    return new SubscriptionCreationResult("La date expiration energeo est erronée", "CARTE007");
                } else {
                    try {
                        subscription.setCfValue("cf_date_energeo_expiration", sdf.parse(carte.getEnergeo().getDateExpirationEnergeo()));
                    } catch (ParseException e) {
                        return new SubscriptionCreationResult("Erreur de parsing dateEnergeoExpiration", "CARTE017");
                    }
                }
                AddPrice energeo = energeoToCF(carte.getEnergeo(), subscription, "C");
                if (!energeo.isAdded) return new SubscriptionCreationResult(energeo.error, energeo.code);
            }
            if (carte.getConcaId() == null) {
                return new SubscriptionCreationResult("ID Contrat carte est erroné", "CARTE001");
            } else {
                subscription.setCfValue("cf_id_contrat_carte", carte.getConcaId());
            }

            // A new card must be Facturable; "Non Facturable" and any other value are rejected
            // with CARTE002.
            if (carte.getConcaStatus() == null) {
                return new SubscriptionCreationResult("Le statut de la carte est erroné", "CARTE002");
            } else if (!carte.getConcaStatus().equals(FACTURABLE)) {
                return new SubscriptionCreationResult("Le statut de la carte est erroné", "CARTE002");
            } else {
                subscription.setCfValue("cf_statut_contrat_carte", FACTURABLE);
            }


            if (carte.getConcaDate() == null) {
                return new SubscriptionCreationResult("La date statut contrat carte est erronée", "CARTE003");
            } else {
                try {
                    subscription.setCfValue("cf_date_statut_contrat_carte", new SimpleDateFormat("dd/MM/yyyy").parse(carte.getConcaDate()));
                } catch (ParseException e) {
                    return new SubscriptionCreationResult("Erreur de parsing concaDate", "CARTE017");
                }
            }

            // The expedition date is mandatory because it drives both the stored date and the
            // subscription date.
            if (carte.getConcaDateExpedition() == null) {
                return new SubscriptionCreationResult("La date d'expédition est erronée", "CARTE006");
            } else {
                Date dateExpedition;
                try {
                    dateExpedition = sdf.parse(carte.getConcaDateExpedition());
                    subscription.setCfValue("cf_date_expedition_carte", dateExpedition);
                } catch (Exception e) {
                    return new SubscriptionCreationResult("Erreur de parsing concaDateExpedition", "CARTE017");
                }
                // The billable flag starts as 1 over an open period at priority 0; the next line
                // adds a dated value on top.
                subscription.setCfValue(CF_CARTE_FACTURABLE, new DatePeriod(null, null), 0, 1L);
                // E.g. concaDate "15/03/2024" adds value 1 from 15/03/2024 at a priority equal to
                // the number of values already stored, one past the seed.
                addValueToCfStatus(subscription, carte.getConcaStatus(), CF_CARTE_FACTURABLE, carte.getConcaDate());
                // Subscription date = expedition date plus three business days, also the default
                // start for offer products.
                Date date = addBDtoDate(dateExpedition);
                subscription.setSubscriptionDate(date);
            }
            // Only LIBER-T, EUROTOLL or no badge at all are accepted; any other value fails with
            // CARTE005.
            if (carte.getConcaBadge() != null && !LIBERT.equals(carte.getConcaBadge()) && !EUROTOLL.equals(carte.concaBadge)) {
                return new SubscriptionCreationResult("La badge est erronée", "CARTE005");
            }
            // LiberT requires its sub-object and, beyond prices, a badge number, a status of
            // Facturable or Non Facturable, an encoding date and a status date.
            if (LIBERT.equals(carte.getConcaBadge())) {
                subscription.setCfValue("cf_LiberT_facturation_mens", carte.getLibert().isFactuMensuelLiberT() ? 1 : 0);
                subscription.setCfValue("cf_type_badge", "LIBERT");
                AddPrice libert = libertToCF(carte.getLibert(), subscription, "C");
                if (!libert.isAdded) return new SubscriptionCreationResult(libert.error, libert.code);
                if (carte.getLibert().getNumBadgeLiberT() == null) {
                    return new SubscriptionCreationResult("Le numéro de badge LiberT est erroné", "CARTE008");
                } else {
                    subscription.setCfValue("cf_LiberT_num", carte.getLibert().getNumBadgeLiberT());
                }

                String statutBadgeLiberT = carte.getLibert().getStatutBadgeLiberT();
                if (statutBadgeLiberT == null) {
                    return new SubscriptionCreationResult("Le statut badge LiberT est erroné", "CARTE009");
                } else if (!FACTURABLE.equals(statutBadgeLiberT) && !NON_FACTURABLE.equals(statutBadgeLiberT)) {
                    return new SubscriptionCreationResult("Le statut badge LiberT est erroné", "CARTE009");
                }
                // The stored LiberT status drops the space: "Non Facturable" becomes
                // "NonFacturable".
                if (FACTURABLE.equals(statutBadgeLiberT)) {
                    subscription.setCfValue("cf_LiberT_statut", "Facturable" );
                }
                if (NON_FACTURABLE.equals(statutBadgeLiberT)) {
                    subscription.setCfValue("cf_LiberT_statut","NonFacturable");
                }

                if (carte.getLibert().getDateEncodageLiberT() == null) {
                    return new SubscriptionCreationResult("La date encodage LiberT est erronée", "CARTE0010");
                } else {
                    try {
                        subscription.setCfValue("cf_LiberT_date_encodage", new SimpleDateFormat("dd/MM/yyyy").parse(carte.getLibert().getDateEncodageLiberT()));
                    } catch (ParseException e) {
                        return new SubscriptionCreationResult("Erreur de parsing dateEncodageLiberT", "CARTE017");
                    }
                }
                if (carte.getLibert().getDateStatutLiberT() == null) {
                    return new SubscriptionCreationResult("La date statut LiberT est erronée", "CARTE011");
                } else {
                    try {
                        subscription.setCfValue("cf_LiberT_date_statut", new SimpleDateFormat("dd/MM/yyyy").parse(carte.getLibert().getDateStatutLiberT()));
                    } catch (ParseException e) {
                        return new SubscriptionCreationResult("Erreur de parsing dateStatutLiberT", "CARTE017");
                    }
                }

                // The badge flag starts from the LiberT status: 1 when Facturable, 0 otherwise,
                // before the dated value is added.
                if (FACTURABLE.equals(statutBadgeLiberT)){
                    subscription.setCfValue(CF_BADGE_FACTURABLE, new DatePeriod(null, null), 0, 1L);
                }
                else {
                    subscription.setCfValue(CF_BADGE_FACTURABLE, new DatePeriod(null, null), 0, 0L);
                }

                // Appends the dated value from the LiberT status date; value 1 only for
                // Facturable.
                addValueToCfStatus(subscription, statutBadgeLiberT, CF_BADGE_FACTURABLE,carte.getLibert().getDateStatutLiberT());
            }
            if (EUROTOLL.equals(carte.getConcaBadge())) {
                subscription.setCfValue("cf_type_badge", "EUROTOLL");
                if (carte.getEurotoll().getFraisGestionEurotoll() == null) {
                    return new SubscriptionCreationResult("Le frais de gestion Eurotoll est erronée", "CARTE016");
                } else {
                    AddPrice eurotoll = eurotollToCF(carte.getEurotoll(), subscription, "C");
                    if (!eurotoll.isAdded) return new SubscriptionCreationResult(eurotoll.error, eurotoll.code);
                }
                if (carte.getEurotoll().getNumBadgeEurotoll() == null) {
                    return new SubscriptionCreationResult("Le numéro de badge Eurotoll est erroné", "CARTE012");
                } else {
                    subscription.setCfValue("cf_eurotoll_num", carte.getEurotoll().getNumBadgeEurotoll());
                }

                // An Eurotoll status outside the two accepted values is not an error here; it is
                // simply not stored.
                if ((carte.getEurotoll().getStatutBadgeEurotoll() != null) && ((FACTURABLE.equals(carte.getEurotoll().getStatutBadgeEurotoll()))||(NON_FACTURABLE.equals(carte.getEurotoll().getStatutBadgeEurotoll())))) {
                    subscription.setCfValue("cf_eurotoll_statut", carte.getEurotoll().getStatutBadgeEurotoll());
                }
                if (carte.getEurotoll().getDateEncodageEurotoll() == null) {
                    return new SubscriptionCreationResult("La date encodage Eurotoll est erronée", "CARTE014");
                }
                else {
                    try {
                        subscription.setCfValue("cf_eurotoll_date_encodage", new SimpleDateFormat("dd/MM/yyyy").parse(carte.getEurotoll().getDateEncodageEurotoll()));
                    } catch (ParseException e) {
                        return new SubscriptionCreationResult("Erreur de parsing dateEncodageEurotoll", "CARTE017");
                    }
                }
                if (carte.getEurotoll().getDateStatutEurotoll() == null) {
                    return new SubscriptionCreationResult("La date statut Eurotoll est erronée", "CARTE015");
                } else {
                    // Added before the status date is parsed by the stricter parse on the next
                    // lines; a bad date is only logged inside addValueToCfStatus, which then dates
                    // the value now.
                    addValueToCfStatus(subscription,carte.getEurotoll().getStatutBadgeEurotoll(), CF_BADGE_FACTURABLE,carte.getEurotoll().getDateStatutEurotoll());
                    try {
                        subscription.setCfValue("cf_eurotoll_date_status", new SimpleDateFormat("dd/MM/yyyy").parse(carte.getEurotoll().getDateStatutEurotoll()));
                    } catch (ParseException e) {
                        return new SubscriptionCreationResult("Erreur de parsing dateEncodageEurotoll", "CARTE017");
                    }
                }

            }
            // Cards without a badge still get the badge flag, fixed at 0 over an open period.
            if (!LIBERT.equals(carte.getConcaBadge()) && !EUROTOLL.equals(carte.getConcaBadge())){
                subscription.setCfValue(CF_BADGE_FACTURABLE, new DatePeriod(null, null), 0, 0L);
            }
            // Options are required: the payload must contain an options object.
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
     * Adds a dated 1/0 value to a flag field: 1 only for "Facturable", 0 for anything else
     * including null. The period starts at the dd/MM/yyyy date, or now when the date is missing or
     * does not parse, and is open-ended. Its priority is the current number of values for the
     * field.
     */
    private void addValueToCfStatus(Subscription subscription, String facturable, String cf_code, String dateString) {
        int priority = getLastPriority(subscription, cf_code);
        long value = 0L;
        if (FACTURABLE.equals(facturable)){
            value = 1L;
        }
        Date date = new Date();
        if (dateString != null) {
            try {
                date = sdf.parse(dateString);
            } catch (ParseException e) {
                log.error(e.getMessage());
            }
        }
        addValueToCfStatus(subscription, cf_code, date, priority,value);
    }

    /**
     * Number of values currently stored for the field code, used as the next priority so each new
     * value ranks above earlier ones; e.g. two stored values give priority 2. Returns 0 when
     * values, the code map or the list is missing, or on any exception.
     */
    private int getLastPriority(Subscription subscription, String cfCode) {
        try {
            CustomFieldValues cfValues = subscription.getCfValues();
            if (cfValues == null) return 0;
            Map<String, List<CustomFieldValue>> valuesByCode = cfValues.getValuesByCode();
            if (valuesByCode == null) return 0;
            List<CustomFieldValue> customFieldValues = valuesByCode.get(cfCode);
            if (customFieldValues == null || customFieldValues.isEmpty()) return 0;
            return customFieldValues.size();
        } catch (Exception e) {
            log.error(e.getMessage());
            return 0;
        }
    }


    /**
     * Adds one value to the field from date onward with no end date.
     */
    private void addValueToCfStatus(Subscription subscription, String cfCode, Date date, int priority, long value) {
        subscription.setCfValue(cfCode, new DatePeriod(date, null),priority, value);
    }


    /**
     * Adds three business days using the banking calendar service; failures are logged and wrapped
     * in BusinessException, so callers that catch Exception treat them like a bad date.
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
     * Maps the payload offer to its template: ENERGEO to OFFER_ENERGEO, CCPRO to OFFER_CCPRO, and
     * null or any other value to null. A template missing from the catalogue also yields null.
     */
    private OfferTemplate getOffer(Carte carte) {
        String mapoffre = carte.getConcaOffre();
        if (mapoffre == null) return null;
        if (mapoffre.equals(ENERGEO)) {
            return offerTemplateService.findByCode(OFFER_ENERGEO);
        }
        if (mapoffre.equals(CCPRO)) {
            return offerTemplateService.findByCode(OFFER_CCPRO);
        }
        return null;
    }


    /**
     * Partial update of an existing card: most fields are written only when present in the
     * payload, while the duplicate flag and the three options are always overwritten. Parse or
     * price failures return an error result; the subscription is persisted only when every step
     * succeeds. Unexpected exceptions are logged and rethrown as BusinessException.
     */
    private SubscriptionCreationResult updateSubscription(Carte carte, Subscription subscription) {
        try {
            Subscription subContrat = subscriptionService.findByCode(carte.getContratNumero() + "-SUB");
            // A primitive in the payload, so an omitted duplicate flag reads as false and stores
            // 0.
            subscription.setCfValue("cf_conca_duplicata", carte.isConcaDuplicata() ? 1 : 0);
            if (carte.getConcaId() != null)
                subscription.setCfValue("cf_id_contrat_carte", carte.getConcaId());
            if (carte.getNumeroCarte() != null) {
                subscription.setCfValue("cf_num_carte", carte.getNumeroCarte());
            }

            // Only the two known status values change the stored status; any other value is
            // ignored.
            if (carte.getConcaStatus() != null) {
                if (carte.getConcaStatus().equals(NON_FACTURABLE))
                    subscription.setCfValue("cf_statut_contrat_carte", "NonFacturable");
                if (carte.getConcaStatus().equals(FACTURABLE))
                    subscription.setCfValue("cf_statut_contrat_carte", FACTURABLE);
            }
            if (carte.getConcaDate() != null) {
                try {
                    subscription.setCfValue("cf_date_statut_contrat_carte", new SimpleDateFormat("dd/MM/yyyy").parse(carte.getConcaDate()));
                } catch (ParseException e) {
                    return new SubscriptionCreationResult("Erreur de parsing concaDate", "CARTE017");
                }
                // A dated flag value is added only with a status date; a null status with a date
                // adds value 0.
                addValueToCfStatus(subscription,carte.getConcaStatus(),CF_CARTE_FACTURABLE,carte.getConcaDate());
            }
            // An unrecognised offer value leaves offer, offer field and prices unchanged.
            if (carte.getConcaOffre() != null) {
                OfferTemplate offer = null;
                String mapoffre = carte.getConcaOffre();
                if (mapoffre.equals(ENERGEO)) {
                    offer = offerTemplateService.findByCode(OFFER_ENERGEO);
                }
                if (mapoffre.equals(CCPRO)) {
                    offer = offerTemplateService.findByCode(OFFER_CCPRO);
                }
                // A changed offer also rewrites the contract subscription's offer field, which is
                // persisted at once.
                if (offer != null) {
                    subscription.setOffer(offer);
                    subscription.setCfValue("cf_offre_carte", carte.getConcaOffre());
                    if (subContrat != null) {
                        subContrat.setCfValue("cf_offre_carte", carte.getConcaOffre());
                        subscriptionService.update(subContrat);
                    }
                    if (offer.getCode().equals(OFFER_ENERGEO)) {
                        // Unlike creation, a missing Energeo expiration keeps the stored date and
                        // still applies prices.
                        if (carte.getEnergeo().getDateExpirationEnergeo() != null) {
                            try {
                                subscription.setCfValue("cf_date_energeo_expiration", sdf.parse(carte.getEnergeo().getDateExpirationEnergeo()));
                            } catch (ParseException e) {
                                return new SubscriptionCreationResult("Erreur de parsing dateEnergeoExpiration", "CARTE017");
                            }
                        }
                        AddPrice energeo = energeoToCF(carte.getEnergeo(), subscription, "U");
                        if (!energeo.isAdded) return new SubscriptionCreationResult(energeo.error, energeo.code);
                    }
                    if (offer.getCode().equals(OFFER_CCPRO)) {
                        AddPrice ccpro = ccproToCF(carte.getCcpro(), subscription, "U");
                        if (!ccpro.isAdded) return new SubscriptionCreationResult(ccpro.error, ccpro.code);
                    }
                }
            }
            // A null badge leaves all badge fields unchanged here; product termination is handled
            // in activateOrTerminateProduct.
            String badge = carte.getConcaBadge();
            if (LIBERT.equals(badge)) {
                subscription.setCfValue("cf_LiberT_facturation_mens", carte.getLibert().isFactuMensuelLiberT() ? 1 : 0);
                subscription.setCfValue("cf_type_badge", "LIBERT");

                AddPrice libert = libertToCF(carte.getLibert(), subscription, "U");
                if (!libert.isAdded) return new SubscriptionCreationResult(libert.error, libert.code);
                // Badge fields are replaced only when present, keeping the stored value otherwise.
                if (carte.getLibert().getNumBadgeLiberT() != null)
                    subscription.setCfValue("cf_LiberT_num", carte.getLibert().getNumBadgeLiberT());

                String statutBadgeLiberT = carte.getLibert().getStatutBadgeLiberT();
                if (statutBadgeLiberT != null) {
                    if (FACTURABLE.equals(statutBadgeLiberT)) {
                        subscription.setCfValue("cf_LiberT_statut", "Facturable" );
                    }
                    if (NON_FACTURABLE.equals(statutBadgeLiberT)) {
                        subscription.setCfValue("cf_LiberT_statut","NonFacturable");
                    }
                }

                if (carte.getLibert().getDateEncodageLiberT() != null) {
                    try {
                        subscription.setCfValue("cf_LiberT_date_encodage", new SimpleDateFormat("dd/MM/yyyy").parse(carte.getLibert().getDateEncodageLiberT()));
                    } catch (ParseException e) {
                        return new SubscriptionCreationResult("Erreur de parsing dateEncodageLiberT", "CARTE017");
                    }
                }
                if (carte.getLibert().getDateStatutLiberT() != null) {
                    try {
                        subscription.setCfValue("cf_LiberT_date_statut", new SimpleDateFormat("dd/MM/yyyy").parse(carte.getLibert().getDateStatutLiberT()));
                    } catch (ParseException e) {
                        return new SubscriptionCreationResult("Erreur de parsing dateStatutLiberT", "CARTE017");
                    }
                    // The dated badge flag is appended only when a LiberT status date is given.
                    addValueToCfStatus(subscription,statutBadgeLiberT,CF_BADGE_FACTURABLE,carte.getLibert().getDateStatutLiberT());
                }

            }
            if (EUROTOLL.equals(badge)) {
                subscription.setCfValue("cf_type_badge", "EUROTOLL");
                AddPrice eurotoll = eurotollToCF(carte.getEurotoll(), subscription, "U");
                if (!eurotoll.isAdded) return new SubscriptionCreationResult(eurotoll.error, eurotoll.code);
                if (carte.getEurotoll().getNumBadgeEurotoll() != null) {
                    subscription.setCfValue("cf_eurotoll_num", carte.getEurotoll().getNumBadgeEurotoll());
                }
                if (carte.getEurotoll().getStatutBadgeEurotoll() != null && ((FACTURABLE.equals(carte.getEurotoll().getStatutBadgeEurotoll()))||(NON_FACTURABLE.equals(carte.getEurotoll().getStatutBadgeEurotoll())))) {
                    subscription.setCfValue("cf_eurotoll_statut", carte.getEurotoll().getStatutBadgeEurotoll());
                }
                if (carte.getEurotoll().getDateEncodageEurotoll() != null) {
                    try {
                        subscription.setCfValue("cf_eurotoll_date_encodage", new SimpleDateFormat("dd/MM/yyyy").parse(carte.getEurotoll().getDateEncodageEurotoll()));
                    } catch (ParseException e) {
                        return new SubscriptionCreationResult("Erreur de parsing dateEncodageEurotoll", "CARTE017");
                    }
                }
                if (carte.getEurotoll().getDateStatutEurotoll() != null) {
                    try {
                        subscription.setCfValue("cf_eurotoll_date_status", new SimpleDateFormat("dd/MM/yyyy").parse(carte.getEurotoll().getDateStatutEurotoll()));
                    } catch (ParseException e) {
                        return new SubscriptionCreationResult("Erreur de parsing dateEncodageEurotoll", "CARTE017");
                    }
                    addValueToCfStatus(subscription,carte.getEurotoll().getStatutBadgeEurotoll(),CF_BADGE_FACTURABLE, carte.getEurotoll().getDateStatutEurotoll());
                }
            }
            // Options are required on update too; a missing options object ends in a
            // BusinessException.
            subscription.setCfValue("cf_option_lavage", carte.getOptions().isLavage());
            subscription.setCfValue("cf_option_centre_auto", carte.getOptions().isCentreAuto());
            subscription.setCfValue("cf_option_achat_boutique", carte.getOptions().isAchatBoutique());
            // Single persist point for all changes above; any earlier error return skips it.
            subscriptionService.update(subscription);
            return new SubscriptionCreationResult(subscription);
        } catch (Exception e) {
            log.error(e.getMessage(),e);
            throw new BusinessException(e);
        }
    }

    /**
     * Replaces the Eurotoll management fees when the payload gives a non-empty list; an empty or
     * missing list keeps the stored values. A date that cannot be parsed yields CARTE017.
     */
    private AddPrice eurotollToCF(Eurotoll eurotoll, Subscription subscription, String CU) throws ParseException {
        ArrayList<Frais> fge = eurotoll.getFraisGestionEurotoll();
        if (fge != null && !fge.isEmpty()) {
            if (subscription.getCfValue("cf_eurotoll_gestion") != null) {
                subscription.removeCfValue("cf_eurotoll_gestion");
            }                    
            if(!addPriceToCF(subscription, fge,"cf_eurotoll_gestion"))
                return new AddPrice(false, "Erreur de parsing date fraisGestionEurotoll", "CARTE017");
        }
        return new AddPrice(true);
    }

    /**
     * Rebuilds each of the three LiberT price fields independently, skipping missing or empty
     * lists. The first group that fails stops the method, leaving earlier groups already
     * rewritten.
     */
    private AddPrice libertToCF(Libert libert, Subscription subscription, String CU) throws ParseException {
        ArrayList<Frais> fgl = libert.getFraisGestionLiberT();
        if (fgl != null && !fgl.isEmpty()) {
            if (subscription.getCfValue("cf_prx_LiberT_gestion") != null )
                    subscription.removeCfValue("cf_prx_LiberT_gestion");
            if(!addPriceToCF(subscription, fgl,"cf_prx_LiberT_gestion"))
                    return new AddPrice(false, "Erreur de parsing date fraisGestionLiberT", "CARTE017");
        }
        
        ArrayList<Frais> tal = libert.getTarifAnnuelliberT();
        if (tal != null && !tal.isEmpty()) {
            if (subscription.getCfValue("cf_prx_LiberT_abo_annu") != null )
                    subscription.removeCfValue("cf_prx_LiberT_abo_annu");
            if(!addPriceToCF(subscription, tal,"cf_prx_LiberT_abo_annu"))
                        return new AddPrice(false, "Erreur de parsing date tarifAnnuelLiberT", "CARTE017");
        }
            
        ArrayList<Frais> tml = libert.getTarifMensuelLiberT();
        if (tml != null && !tml.isEmpty()) {
            if (subscription.getCfValue("cf_prx_LiberT_abo_mens") != null)
                subscription.removeCfValue("cf_prx_LiberT_abo_mens");
            if(!addPriceToCF(subscription, tml, "cf_prx_LiberT_abo_mens"))
                return new AddPrice(false, "Erreur de parsing date tarifMensuelLiberT", "CARTE017");
        }
        
        return new AddPrice(true);
    }

    /**
     * Rebuilds the monthly and fortnightly CCPRO prices, each only when a non-empty list is given;
     * the first failure returns CARTE017.
     */
    private AddPrice ccproToCF(Ccpro ccpro, Subscription subscription, String CU) throws ParseException {
        ArrayList<Frais> tmc = ccpro.getTarifMensuelCcpro();
        if (tmc != null && !tmc.isEmpty()) {
            if ( subscription.getCfValue("cf_ccpro_abo_mensuel") != null)
                subscription.removeCfValue("cf_ccpro_abo_mensuel");
            if(!addPriceToCF(subscription, tmc, "cf_ccpro_abo_mensuel"))
                    return new AddPrice(false, "Erreur de parsing date tarifMensuelCcpro", "CARTE017");
        }
        
        ArrayList<Frais> tqc = ccpro.getTarifQuinzaineCcpro();
        if (tqc != null && !tqc.isEmpty()) {
            if ( subscription.getCfValue("cf_ccpro_abo_quinz") != null)
                subscription.removeCfValue("cf_ccpro_abo_quinz");
            if(!addPriceToCF(subscription, tqc,"cf_ccpro_abo_quinz"))
                return new AddPrice(false, "Erreur de parsing date tarifQuinzaineCcpro", "CARTE017");
        }
            
        return new AddPrice(true);
    }

    /**
     * Rebuilds the five Energeo price fields. Unlike the other offers, only null lists are
     * skipped: an empty list still removes the field and leaves only the zero seed written by
     * addPriceToCF.
     */
    private AddPrice energeoToCF(Energeo energeo, Subscription subscription, String CU) throws ParseException {
        
        ArrayList<Frais> fee = energeo.getFraisEmissionEnergeo();
        if ( fee != null) {
            if ( subscription.getCfValue("cf_prx_energeo_emission") != null)
                subscription.removeCfValue("cf_prx_energeo_emission");
            if(!addPriceToCF(subscription, fee, "cf_prx_energeo_emission"))
                return new AddPrice(false, "Erreur de parsing date FraisEmissionEnergeo", "CARTE017");}
        
        ArrayList<Frais> fere = energeo.getFraisReemissionEnergeo();
        if ( fere != null) {
            if ( subscription.getCfValue("cf_prx_energeo_carte_de_remplacement") != null)
                subscription.removeCfValue("cf_prx_energeo_carte_de_remplacement");
            if(!addPriceToCF(subscription, fere,"cf_prx_energeo_carte_de_remplacement"))
                return new AddPrice(false, "Erreur de parsing date fraisRemplacementEnergeo", "CARTE017");}
        
        ArrayList<Frais> fge = energeo.getFraisGestionEnergeo();
        if ( fge != null) {
            if ( subscription.getCfValue("cf_prx_energeo_gestion_non_pref") != null)
                subscription.removeCfValue("cf_prx_energeo_gestion_non_pref");
            if(!addPriceToCF(subscription, fge,"cf_prx_energeo_gestion_non_pref"))
                return new AddPrice(false, "Erreur de parsing date fraisGestionEnergeo", "CARTE017");}
        
        ArrayList<Frais> fgpe = energeo.getFraisGestionPrefEnergeo();
        if ( fgpe != null) {
            if ( subscription.getCfValue("cf_prx_energeo_gestion_pref") != null)
                subscription.removeCfValue("cf_prx_energeo_gestion_pref");
            if(!addPriceToCF(subscription, fgpe,"cf_prx_energeo_gestion_pref"))
                return new AddPrice(false, "Erreur de parsing date fraisGestionPrefEnergeo", "CARTE017");}

        ArrayList<Frais> fre = energeo.getFraisRenouvellementEnergeo();
        if ( fre != null) {
            if ( subscription.getCfValue("cf_prx_energeo_renouv") != null)
                subscription.removeCfValue("cf_prx_energeo_renouv");
            if(!addPriceToCF(subscription, fre,"cf_prx_energeo_renouv"))
                return new AddPrice(false, "Erreur de parsing date fraisRenouvellementEnergeo", "CARTE017");}
        
        return new AddPrice(true);
    }

    /**
     * Writes a price list as dated values of field cf and reports false on any exception instead
     * of throwing. A missing field is first seeded with 0.0 over an open period. One entry gives
     * an open period from its start date. Several entries are sorted by start date and each runs
     * up to the next one's start; with start dates D1 < D2 < D3 the periods are [D1, D2), [D2, D3)
     * and [D3, open). Each value's priority is the value count at that moment, so later values
     * rank higher.
     */
    public boolean addPriceToCF(Subscription subscription, ArrayList<Frais> price,String cf ){
        try{
            DatePeriod datePeriod;
            // After the *ToCF removal the field is gone, so this seed sits at priority 0 beneath
            // the new prices.
            if(!subscription.hasCfValue(cf))
                subscription.setCfValue(cf, new DatePeriod(), 0, 0D);
            // With a single entry a null start date is allowed and gives a period with no start.
            if (price.size() == 1) {
                Date dateDebut = parseDate(price.get(0).getDateDebut());
                datePeriod = new DatePeriod();
                datePeriod.setFrom(dateDebut);
                Integer priority = getLastPriority(subscription, cf);
                subscription.setCfValue(cf,datePeriod,priority,price.get(0).getPrix());
            } else {
                // Sorts the payload's own list in place; a null or unparseable start date makes
                // the sort throw, so the method returns false.
                price.sort(Comparator.comparing(frais -> parseDate(frais.getDateDebut())));
                for(int i=0; i < price.size(); i++){
                    datePeriod = new DatePeriod();
                    // Every period but the last ends where the next begins; the last stays
                    // open-ended.
                    if (i < price.size()-1) {
                        datePeriod.setFrom(parseDate(price.get(i).getDateDebut()));
                        datePeriod.setTo(parseDate(price.get(i+1).getDateDebut()));
                    } else {
                        datePeriod.setFrom(parseDate(price.get(i).getDateDebut()));
                    }
                    // Recomputed on each pass because the count grows as values are added.
                    Integer priority = getLastPriority(subscription, cf);
                    subscription.setCfValue(cf,datePeriod,priority,price.get(i).getPrix());
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Null passes through as null; any other value that DateUtils cannot turn into a date is
     * logged and thrown as BusinessException.
     */
    private Date parseDate(Object objectDate){
        if(objectDate == null){
            return null;
        } else {
            Date date = DateUtils.parseDate(objectDate);
            if (date == null) {
                log.error("Erreur de formatage de la date {}", objectDate);
                throw new BusinessException("Erreur de formatage de la date " + objectDate);
            }
            return date;
        }
    }


    /**
     * Returns 31/12/9999 at midnight in the default time zone, parsed through stringToDate.
     */
    public static Date getEndDatePeriode() {
        return stringToDate("9999-12-31", "yyyy-MM-dd");
    }

    /**
     * Uses the ParsePosition overload, so a string that does not match the format returns null
     * instead of throwing.
     */
    public static Date stringToDate(String date, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        return simpleDateFormat.parse(date, new ParsePosition(0));
    }
    
    

    /**
     * One dated price: the amount and the start date from which it applies, kept as text and
     * parsed by parseDate.
     */
    public static class Frais {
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
     * Energeo prices per fee type, each a list of dated prices, plus the expiration date as
     * dd/MM/yyyy text.
     */
    public static class Energeo {
        private ArrayList<Frais> fraisEmissionEnergeo;
        private ArrayList<Frais> fraisReemissionEnergeo;
        private ArrayList<Frais> fraisGestionEnergeo;
        private ArrayList<Frais> fraisGestionPrefEnergeo;
        private ArrayList<Frais> fraisRenouvellementEnergeo;
        private String dateExpirationEnergeo;

        public ArrayList<Frais> getFraisEmissionEnergeo() {
            return fraisEmissionEnergeo;
        }

        public ArrayList<Frais> getFraisReemissionEnergeo() {
            return fraisReemissionEnergeo;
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
     * LiberT badge data: number, status ("Facturable" or "Non Facturable"), dd/MM/yyyy encoding
     * and status dates, three dated price lists and the monthly billing flag.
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
     * CCPRO subscription prices, fortnightly and monthly, each a list of dated prices.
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
     * Eurotoll badge data: number, status, dd/MM/yyyy encoding and status dates, and management
     * fees as dated prices.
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
     * Service options stored as booleans on the subscription; absent JSON values read as false.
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
     * Root of the JSON payload. Contract number and card id form every account and subscription
     * code; status, dates, offer and badge drive validation and products; the nested objects carry
     * the offer, badge and option details that are read only for the matching offer or badge.
     */
    public static class Carte {
        private String contratNumero;
        private String numeroCarte;
        private String concaId;
        private String concaStatus;
        private String concaDate;
        private String concaDateExpedition;
        private boolean concaDuplicata;
        private String concaOffre;
        private String concaBadge;
        private Energeo energeo;
        private Libert libert;
        private Ccpro ccpro;
        private Eurotoll eurotoll;
        private Options options;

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

        public boolean isConcaDuplicata() {
            return concaDuplicata;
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
