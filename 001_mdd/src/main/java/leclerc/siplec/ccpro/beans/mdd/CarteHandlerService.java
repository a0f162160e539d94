/*
 * Turns card records, each carrying a JSON payload in a map entry, into billing subscriptions and
 * keeps those subscriptions in step on later runs. Both public entry methods parse the payload
 * into a CarteSiplec, check it with verifCarte, then look up the subscription by the code
 * contratNumero-SUB-concaId. A new card goes through createCarte, createSubscription and the outer
 * activateProductIfInactive. An existing card goes through updateSubscription and
 * activateOrTerminateProduct, but only in the first entry method. Prices and billable flags are
 * written as dated custom field values with rising priorities via addPriceToCF and
 * getLastPriority, and every platform service is reached through one TxServices instance built per
 * entry and passed to each helper.
 */
package leclerc.siplec.ccpro.beans.mdd;

import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.ejb.Stateless;
import jakarta.persistence.TypedQuery;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import leclerc.siplec.ccpro.utils.EntityUpdateTools;
import leclerc.siplec.ccpro.utils.cartes.structuresiplec.BadgeEurotoll;
import leclerc.siplec.ccpro.utils.cartes.structuresiplec.BadgeLibert;
import leclerc.siplec.ccpro.utils.cartes.structuresiplec.CarteCCPro;
import leclerc.siplec.ccpro.utils.cartes.structuresiplec.CarteEnergeo;
import leclerc.siplec.ccpro.utils.cartes.structuresiplec.CarteSiplec;
import leclerc.siplec.ccpro.utils.cartes.structuresiplec.Tarif;
import leclerc.siplec.ccpro.utils.scripts.CreationResult;
import leclerc.siplec.ccpro.utils.scripts.HandlingResult;
import leclerc.siplec.ccpro.utils.scripts.JobScript;
import leclerc.siplec.ccpro.utils.scripts.ServiceAble;

import org.apache.commons.collections4.CollectionUtils;
import org.meveo.admin.exception.BusinessException;
import org.meveo.model.DatePeriod;
import org.meveo.model.admin.Seller;
import org.meveo.model.billing.BillingAccount;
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
import org.meveo.service.admin.impl.SellerService;
import org.meveo.service.billing.impl.BillingAccountService;
import org.meveo.service.billing.impl.OneShotChargeInstanceService;
import org.meveo.service.billing.impl.RecurringChargeInstanceService;
import org.meveo.service.billing.impl.ServiceInstanceService;
import org.meveo.service.billing.impl.SubscriptionService;
import org.meveo.service.billing.impl.UserAccountService;
import org.meveo.service.catalog.impl.CalendarBankingService;
import org.meveo.service.catalog.impl.OfferTemplateService;
import org.meveo.service.catalog.impl.OneShotChargeTemplateService;
import org.meveo.service.crm.impl.CustomerService;
import org.meveo.service.crm.impl.SubscriptionTerminationReasonService;
import org.meveo.service.medina.impl.AccessService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless bean whose only state of its own is the logger; everything that varies per entry
 * travels in the CarteSiplec and TxServices arguments.
 */
@Stateless
public class CarteHandlerService {
    protected Logger log = LoggerFactory.getLogger(this.getClass());
    /**
     * Key in the incoming entry map whose value is the card's JSON text.
     */
    private static final String CF_CONTENU = "cf_contenu";
    public static final String CCPRO = "CCPRO";
    public static final String PROD_CARTE_CCPRO = "PROD_CARTE_CCPRO";
    public static final String PROD_CARTE_ENERGEO = "PROD_CARTE_ENERGEO";
    /**
     * Code of the termination reason that terminateProductIfActive uses whenever it ends a
     * product.
     */
    public static final String TERMINATE_SERVICE = "ARRET_BO";
    public static final String ENERGEO = "ENERGEO";
    public static final String PROD_LIBERT="PROD_LIBERT";
    public static final String PROD_EUROTOLL="PROD_EUROTOLL";
    public static final String LIBERT="LIBER-T";
    public static final String EUROTOLL="EUROTOLL";
    public static final String PROD_CARTE_TRANSAC="PROD_CARTE_TRANSAC";
    public static final String OFFER_ENERGEO="OFFER_ENERGEO";
    public static final String SIPLEC="SIPLEC";
    public static final String OFFER_CCPRO="OFFER_CCPRO";
    /**
     * Status strings as they arrive in the card JSON. Every check except the one in
     * updateDateChRenouvEnergeo compares them exactly, so a different case or spacing matches
     * neither value.
     */
    public static final String FACTURABLE = "Facturable";
    public static final String NON_FACTURABLE = "Non Facturable";
    public static final String CYC_CLIENT_MENSUEL="CYC_CLIENT_MENSUEL";
    public static final String CYC_CLIENT_QUINZAINE="CYC_CLIENT_QUINZAINE";
    /**
     * Custom field codes for the card and badge billable flags, stored as 1 or 0 per date period
     * rather than as text.
     */
    public static final String CF_CARTE_FACTURABLE="cf_carte_facturable";
    public static final String CF_BADGE_FACTURABLE="cf_badge_facturable";



	/**
	 * Processes one entry fully: parse, verify, then either update the existing subscription and
	 * realign its products, or create it in billable mode. Returns the first error or skip it
	 * meets; createCarte returns skip for a new card whose status is not Facturable. Example:
	 * contratNumero C1 and concaId 42 give the code C1-SUB-42, which createSubscription also
	 * assigns, so a second run of the same entry takes the update branch.
	 */
	public HandlingResult traiterAndSaveEntry(JobScript.JobContext context, Map<String, Object> carteEntry) {
		String carteContenu = (String)carteEntry.get(CF_CONTENU);
        Object id = carteEntry.get("id");
        CarteSiplec carte;
        try {
            // A parse exception and a null parse result are reported separately, each tagged with
            // the entry id.
            carte = CarteSiplec.ofString(carteContenu);
        } catch (JsonProcessingException e) {
        	return HandlingResult.error(id + " : parsing error " + e.getMessage());
        }
        
        if(carte == null) {
        	return HandlingResult.error(id + " : Impossible de charger la carte a partir de json");
        }
        
        // Building TxServices resolves every service it holds, so it is built only after parsing
        // succeeded.
        TxServices services = new TxServices();

        // verif carte
        HandlingResult carteVerif = this.verifCarte(carte,services);
        if(carteVerif.type == HandlingResult.ResultType.ERROR){
            return carteVerif;
        }
        
        String subCode = carte.contratNumero + "-SUB-" + carte.concaId;
        Subscription carteSub = services.subscriptionService.findByCode(subCode);
        if (carteSub != null) {
            // Update Carte
            HandlingResult hr = updateSubscription(carteSub, carte, services);
            if(hr.isError()){
                return hr;
            }
            // Can throw UnsupportedOperationException for an offer or badge value it does not
            // handle, and that exception is not turned into a HandlingResult here.
            activateOrTerminateProduct(carteSub, carte, services);
        }else{
            // Create Carte
            CreationResult<Subscription> cr = createCarte(carte, services,true,true);
            if(cr.isError() || cr.isSkip()){
                return cr;
            }
            carteSub = cr.result;
            // Calls the outer four-argument method that builds the whole initial product list, not
            // the TxServices method of the same name.
            this.activateProductIfInactive(carteSub, carte, services,true);
        }

        return HandlingResult.SUCCESS;
	}
	
	
	/**
	 * Create-only variant: when the subscription already exists it is left untouched and success
	 * is returned. When a subscription is created, both flags are false, so the parent contract
	 * subscription is not touched and any non-null card status is accepted. The subscription and
	 * LIBERT start dates are then the current time instead of dates derived from the card.
	 */
	public HandlingResult traiterEntryCreateNonFacturable(Map<String, Object> carteEntry) {
		String carteContenu = (String)carteEntry.get(CF_CONTENU);
        Object id = carteEntry.get("id");
        CarteSiplec carte;
        try {
            carte = CarteSiplec.ofString(carteContenu);
        } catch (JsonProcessingException e) {
        	return HandlingResult.error(id + " : parsing error " + e.getMessage());
        }
        
        if(carte == null) {
        	return HandlingResult.error(id + " : Impossible de charger la carte a partir de json");
        }
        
        TxServices services = new TxServices();
        // verif carte
        HandlingResult carteVerif = this.verifCarte(carte,services);
        if(carteVerif.type == HandlingResult.ResultType.ERROR){
            return carteVerif;
        }
        
        String subCode = carte.contratNumero + "-SUB-" + carte.concaId;
        Subscription carteSub = services.subscriptionService.findByCode(subCode);
        if (carteSub == null) {
            // Create Carte
            CreationResult<Subscription> cr = createCarte(carte, services,false,false);
            if(cr.isError() || cr.isSkip()){
                return cr;
            }
            carteSub = cr.result;
            this.activateProductIfInactive(carteSub, carte, services,false);
        }

        return HandlingResult.SUCCESS;
	}
	
	/**
	 * Seeds each listed price field with 0.0 at priority 0 over a period with no bounds set. A
	 * price code the card does not supply still holds a value, and sections that do supply prices
	 * remove and rebuild their field.
	 */
	private Subscription initCarte(Subscription subscription) {
		subscription.setCfValue("cf_ccpro_abo_mensuel", new DatePeriod(),0,0.0);
		subscription.setCfValue("cf_ccpro_abo_quinz", new DatePeriod(),0,0.0);
		subscription.setCfValue("cf_prx_LiberT_abo_annu", new DatePeriod(),0,0.0);
		subscription.setCfValue("cf_prx_LiberT_abo_mens", new DatePeriod(),0,0.0);
		subscription.setCfValue("cf_prx_LiberT_gestion", new DatePeriod(),0,0.0);
		subscription.setCfValue("cf_prx_energeo_emission", new DatePeriod(),0,0.0);
		subscription.setCfValue("cf_prx_energeo_gestion_non_pref", new DatePeriod(),0,0.0);
		subscription.setCfValue("cf_prx_energeo_gestion_pref", new DatePeriod(),0,0.0);
		subscription.setCfValue("cf_prx_energeo_renouv", new DatePeriod(),0,0.0);
		subscription.setCfValue("cf_prx_energeo_carte_de_remplacement", new DatePeriod(),0,0.0);
		subscription.setCfValue("cf_eurotoll_gestion", new DatePeriod(),0,0.0);
		return subscription;
	}

    /**
     * Realigns the products of an existing subscription with the card. Each pair of offer products
     * and each pair of badge products is kept exclusive by ending the other product as of now
     * before activating the wanted one. Activations are dated at the subscription date, and
     * applyDuplicata runs last.
     */
    private void activateOrTerminateProduct(Subscription sub, CarteSiplec carte, TxServices services) {
        // CCPro / ENERGEO
        switch (String.valueOf(carte.concaOffre)) {
            case CCPRO:
                services.terminateProductIfActive(sub, PROD_CARTE_ENERGEO, new Date());
                services.activateProductIfInactive(sub, PROD_CARTE_CCPRO, sub.getSubscriptionDate());
                break;
            case ENERGEO:
                services.terminateProductIfActive(sub, PROD_CARTE_CCPRO, new Date());
                services.activateProductIfInactive(sub, PROD_CARTE_ENERGEO, sub.getSubscriptionDate());
                // Only the ENERGEO branch moves the renewal charge date forward.
                updateDateChRenouvEnergeo(sub,carte, services);
                break;
            default: throw new UnsupportedOperationException("concaoffre not handled " + carte.concaOffre);
        }

        // LiberT / Eurotoll
        switch (String.valueOf(carte.concaBadge)) {
            case EUROTOLL:
                services.terminateProductIfActive(sub, PROD_LIBERT, new Date());
                services.activateProductIfInactive(sub, PROD_EUROTOLL, sub.getSubscriptionDate());
                break;
            case LIBERT:
                services.terminateProductIfActive(sub, PROD_EUROTOLL, new Date());
                // A non-billable LIBERT badge flags the subscription NonFacturable and ends the
                // LIBERT product; findOldSubscriptionWithBadgeNum later searches for this flag.
                if (carte.concaStatus.equals(NON_FACTURABLE)){
                    sub.setCfValue("cf_LiberT_statut","NonFacturable");
                    services.subscriptionService.update(sub);
                    services.terminateProductIfActive(sub, PROD_LIBERT, new Date());
                    break;
                }
                // The LIBERT product starts three business days after the encoding date; with no
                // encoding date it is left as it is.
                if(carte.libert.dateEncodageLiberT != null){
                    Date date = services.calendarBankingService.addBusinessDaysToDate(carte.libert.dateEncodageLiberT, 3);
                    services.activateProductIfInactive(sub, PROD_LIBERT, date);
                }
                break;
            // No badge at all: String.valueOf maps the null badge to the text null, and both badge
            // products are ended.
            case "null":
                services.terminateProductIfActive(sub, PROD_EUROTOLL, new Date());
                services.terminateProductIfActive(sub, PROD_LIBERT, new Date());
                break;
            default: throw new UnsupportedOperationException("concabadge not handled " + carte.concaBadge);
        }

        // Duplicata
        this.applyDuplicata(sub, carte, services);
    }

    /**
     * Applies when the badge number belonged earlier to a subscription flagged NonFacturable and
     * that subscription has LIBERT service instances. In that case the rate-until date of the
     * first LIBERT instance listed for the new subscription is set to now and persisted.
     */
    private void settingChargedDateLiberT(Subscription subscription, CarteSiplec carte, TxServices services) {
    	Subscription oldSubscription = this.findOldSubscriptionWithBadgeNum(carte, services);
    	if(oldSubscription != null) {
    		List<ServiceInstance> oldLibert = this.findServiceInstancesLiberT(oldSubscription, services);
    		if (CollectionUtils.isNotEmpty(oldLibert)) {
    			List<ServiceInstance> newLibert = this.findServiceInstancesLiberT(subscription, services);
    			ServiceInstance newInstance = newLibert.get(0);
    			newInstance.setRateUntilDate(new Date());
    			services.serviceInstanceService.update(newInstance);
    		}
    	}
    }
    
    /**
     * Returns null for a null subscription; otherwise returns every LIBERT instance of the
     * subscription with that code, whatever its status.
     */
    private List<ServiceInstance> findServiceInstancesLiberT(Subscription subscription, TxServices services){
    	 if (subscription != null) {
    		 return services.serviceInstanceService.findByCodeAndCodeSubscription(PROD_LIBERT, subscription.getCode());
    	 }
		 return null;
    	 
    }

    /**
     * JPQL query that reads two JSON custom field values through the varcharFromJson function.
     * Ordering by subscription date descending makes the first row the most recent match, and null
     * is returned when nothing matches.
     */
    private Subscription findOldSubscriptionWithBadgeNum(CarteSiplec carte,TxServices services){
    	String badgeNum = carte.libert.numBadgeLiberT;
    	log.info("=>findOldSubscriptionWithBadgeNum {}", badgeNum);
    	TypedQuery<Subscription> query = services.subscriptionService.getEntityManager()
    			.createQuery("select r from Subscription r where varcharFromJson(r.cfValues,cf_LiberT_num) = :badgeNum and varcharFromJson(r.cfValues,cf_LiberT_statut) = :status order by r.subscriptionDate desc ", Subscription.class);
    	query.setParameter("badgeNum", badgeNum);
    	query.setParameter("status", "NonFacturable");
    	List<Subscription> result = query.getResultList();
    	log.info("<= findOldSubscriptionWithBadgeNum {}", result);
    	return CollectionUtils.isNotEmpty(result)?result.get(0):null;
    }

    /**
     * Returns true only when the card carries an expedition date that differs from the stored one,
     * or none was stored, and that date has just been saved. This true is what lets applyDuplicata
     * charge.
     */
    private boolean updateDateExpedition(CarteSiplec carte, Subscription subscription ,TxServices services) {
        if(carte.concaDateExpedition != null){
            Date dateExpedition = carte.concaDateExpedition;
            Date oldDateExpedition = (Date)subscription.getCfValue("cf_date_expedition_carte");
            if(oldDateExpedition != null && oldDateExpedition.equals(dateExpedition) ){
                return false;
            }
            subscription.setCfValue("cf_date_expedition_carte",dateExpedition);
            services.subscriptionService.update(subscription);
            return true;
        }
        return false;
    }

    /**
     * Applies the ENERGEO replacement one-shot charge only when the expedition date has just
     * changed and the card is flagged as a duplicate. Replaying an entry with the same expedition
     * date therefore charges nothing more.
     */
    private void applyDuplicata(Subscription sub,CarteSiplec carte,TxServices services) {

    	boolean isUpdated = this.updateDateExpedition(carte, sub, services);
    	if(!isUpdated) {
    		return;
    	}
        if(ENERGEO.equals(carte.concaOffre) && carte.concaDuplicata){
            OneShotChargeTemplate chargeRemplacement = services.oneShotChargeTemplateService.findByCode("CH_ENERGEO_REMPLACEMENT_CARTE");
            // The charge is dated at the current time.
            services.oneShotChargeInstanceService.instantiateAndApplyOneShotCharge(sub,null,chargeRemplacement,null,new Date(),null,null,null,null,null,null,null,null,null,true,null,false, null);
        }
    }

    /**
     * Finds the billing account by contratNumero-BA, which must already exist, and the user
     * account by contratNumero-UA-concaId, which is created when missing. The user account is
     * created before createSubscription validates anything. Only an ok result is persisted and
     * given an Access keyed by concaId; fail and skip results come back unpersisted.
     */
    private CreationResult<Subscription> createCarte(CarteSiplec carte, TxServices services, boolean updateCompte, boolean facturable){
    	String baCode = carte.contratNumero+"-BA";
        BillingAccount billingAccount = services.billingAccountService.findByCode(baCode);
        // Find billingAccount
        if (billingAccount == null){
        	return CreationResult.fail("can't find BA with code " + baCode);            
        }

        // The code includes concaId, so each card of a contract gets its own user account.
        UserAccount userAccount = services.userAccountService.findByCode(carte.contratNumero+"-UA-"+ carte.concaId);
        if(userAccount == null){
            // create userAccount
            userAccount = services.createUserAccount(billingAccount, carte.concaId, carte.contratNumero);
        }
        CreationResult<Subscription> res = this.createSubscription(carte, userAccount, services,updateCompte,facturable);
        if(res.isSuccess()){
            services.subscriptionService.create(res.result);
            services.createAccess(res.result,carte.concaId);
        }
        return res;
    }

    /**
     * Checks that both identifiers are present, that a customer exists whose code equals
     * contratNumero, and that this customer is not in the ACCEPTEUR or EMETTEUR category. Codes
     * CARTE000 and CARTE001 each cover two different failures.
     */
    private HandlingResult verifCarte(CarteSiplec carte,TxServices services) {
        if(carte.contratNumero == null)
        {
            return HandlingResult.error("contraNumero est erroné", "CARTE000");
        }

        if(carte.concaId == null)
        {
            return HandlingResult.error("concaId est erroné", "CARTE001");
        }

        Customer customer = services.customerService.findByCode(carte.contratNumero);
        if(customer == null){
            return HandlingResult.error("Aucun customer pour le code " + carte.contratNumero,"CARTE000");
        }
        CustomerCategory customerCategory = customer.getCustomerCategory();
        // vérifiez si le compte à rattacher à une catégorie « Emetteur » ou « Accepteur ».
        // Si oui : abandon du traitement de la fiche en erreur
        if("ACCEPTEUR".equals(customerCategory.getCode()) || "EMETTEUR".equals(customerCategory.getCode())){
            return HandlingResult.error("Le compte à rattacher de code " + carte.contratNumero+ " a une categorie " + customerCategory.getCode(), "CARTE001");
        }
        return HandlingResult.SUCCESS;
    }
    
    /**
     * Activates the initial products in a single call: PROD_CARTE_TRANSAC always, then one offer
     * product and at most one badge product. All of them are dated at the subscription date except
     * LIBERT. An offer other than CCPRO or ENERGEO simply adds no offer product here, whereas
     * activateOrTerminateProduct throws for it.
     */
    public void activateProductIfInactive(Subscription subscription, CarteSiplec carte, TxServices services,boolean facturable ){
    	// activité transac
    	List<Map<String, Object>> productList = new ArrayList<>();
    	Map<String,Object> product = new HashMap<String,Object>();
    	product.put("code", PROD_CARTE_TRANSAC);
    	product.put("date", subscription.getSubscriptionDate());
    	productList.add(product);
        if (CCPRO.equals(carte.concaOffre)) {
        	product = new HashMap<String,Object>();
        	product.put("code", PROD_CARTE_CCPRO);
        	product.put("date", subscription.getSubscriptionDate());
        	productList.add(product);
        } else if (ENERGEO.equals(carte.concaOffre)) {
        	product = new HashMap<String,Object>();
        	product.put("code", PROD_CARTE_ENERGEO);
        	product.put("date", subscription.getSubscriptionDate());
        	productList.add(product);
        }
        if(EUROTOLL.equals(carte.concaBadge)) {
        	product = new HashMap<String,Object>();
        	product.put("code", PROD_EUROTOLL);
        	product.put("date", subscription.getSubscriptionDate());
        	productList.add(product);
        }
        else if (LIBERT.equals(carte.concaBadge)) {
        	// LIBERT start date is the current time by default; in billable mode with an encoding
        	// date, it is that date plus three business days.
        	product = new HashMap<String,Object>();
        	product.put("code", PROD_LIBERT);
        	Date date = new Date();
        	if(facturable) {
        		if (carte.libert.dateEncodageLiberT != null) {
        			try {
            			// The date is assigned before the business-day shift, so if addBDtoDate
            			// throws, the raw encoding date is kept rather than the current time.
            			date = carte.libert.dateEncodageLiberT;
            			date = services.addBDtoDate(date);
                    } catch (Exception e) {
                    	log.error("La date encodage LiberT est erronée");
                    }
        		}
        	}
        	product.put("date", date);
        	productList.add(product);
        }
        // Each product map uses the keys code and date, the same shape that
        // TxServices.makeProductToActivate builds.
        services.activateService.activateProduct(subscription, productList);
        // LibertT
        if(LIBERT.equals(carte.concaBadge)) {
        	// Runs after activation, so the new LIBERT service instance exists for
        	// settingChargedDateLiberT to find.
        	this.settingChargedDateLiberT(subscription, carte, services);
        }

    }

    /**
     * Moves the ENERGEO renewal charge forward when the card brings a later expiration date.
     * Nothing happens with no energeo block, no expiration date, or a non-billable status, matched
     * case-insensitively. Example: stored expiry E1, card expiry E2 after E1 and not before the
     * subscription date. The field becomes E2 and charge CH_ENERGEO_RENOUVELLEMENT_100 gets E2 as
     * its next charge date; an E2 equal to or before E1 changes nothing.
     */
    private void updateDateChRenouvEnergeo(Subscription subscription, CarteSiplec carte, TxServices services) {
        if(carte.energeo==null || carte.energeo.dateExpirationEnergeo == null || NON_FACTURABLE.equalsIgnoreCase(carte.concaStatus)){
            return;
        }
        Date newDateExpiration = carte.energeo.dateExpirationEnergeo;
        Date oldDateExpiration = (Date) subscription.getCfValue("cf_date_energeo_expiration");
        log.info("Ancienne date de renouvellement {} nouvelle date renouvellement{}",oldDateExpiration,newDateExpiration);
        if((oldDateExpiration != null && (newDateExpiration.before(oldDateExpiration) || oldDateExpiration.equals(newDateExpiration)))
                || newDateExpiration.before(subscription.getSubscriptionDate())){
            return;
        }

        subscription.setCfValue("cf_date_energeo_expiration",carte.energeo.dateExpirationEnergeo);
        // The field is persisted before the charge lookup, so it changes even when no ENERGEO
        // service or renewal charge is found.
        services.subscriptionService.update(subscription);

        List<ServiceInstance> servicesInstances = subscription.getServiceInstances();
        // Falls back to a database lookup when the in-memory list is empty.
        if (CollectionUtils.isEmpty(servicesInstances)){
            servicesInstances = services.serviceInstanceService.findBySubscription(subscription);
        }
        // Takes the first ENERGEO instance found, whatever its status.
        Optional<ServiceInstance> serviceInstanceFind = servicesInstances.stream().filter(s -> s.getCode().equals(PROD_CARTE_ENERGEO)).findFirst();
        if (serviceInstanceFind.isEmpty()){
            return;
        }

        // Looked up again by id before its recurring charges are read.
        ServiceInstance serviceInstance = services.serviceInstanceService.findById(serviceInstanceFind.get().getId());
        List<RecurringChargeInstance> recurringCharges = serviceInstance.getRecurringChargeInstances();
        if (CollectionUtils.isEmpty(recurringCharges)){
            // This fallback searches every recurring charge of the subscription, not only those of
            // the ENERGEO instance; the first charge with the renewal code is the one changed.
            recurringCharges = services.recurringChargeInstanceService.findRecurringChargeInstanceBySubscriptionId(subscription.getId());
        }
        Optional<RecurringChargeInstance> ch_energeo_renouvellement_100 = recurringCharges.stream().filter(ch -> ch.getCode().equals("CH_ENERGEO_RENOUVELLEMENT_100")).findFirst();

        if (ch_energeo_renouvellement_100.isEmpty()){
            return;
        }
        
        RecurringChargeInstance chargeInstance = ch_energeo_renouvellement_100.get();

        chargeInstance.setNextChargeDate(newDateExpiration);
        services.recurringChargeInstanceService.update(chargeInstance);

    }

    /**
     * Builds the new subscription from the card without persisting it, validating as it goes. The
     * first missing or invalid value returns a fail with its CARTE code, and a non-Facturable card
     * in billable mode returns skip, so the order of checks decides which code a caller sees. Any
     * exception inside, for instance from a missing nested section of the card, is logged and
     * rethrown as BusinessException instead of becoming a result.
     */
    private CreationResult<Subscription> createSubscription(CarteSiplec carte, UserAccount userAccount, TxServices services, boolean updateCompte, boolean facturable) {
        try {
            
        Subscription subscription = new Subscription();
        
        // In billable mode the contract-level subscription contratNumero-SUB records the card's
        // offer, and this update happens before any of the validation below.
        if(updateCompte) {
        	Subscription subContrat = services.subscriptionService.findByCode(carte.contratNumero+"-SUB");
        	if(subContrat != null) {
        	 subContrat.setCfValue("cf_offre_carte", carte.concaOffre);
        	 services.subscriptionService.update(subContrat);
        	}
        } 
        
        // Seeding happens before the offer and badge sections, which remove and rebuild only the
        // fields they have prices for.
        this.initCarte(subscription);
        
        Seller seller = services.sellerService.findByCode(SIPLEC);
        subscription.setSeller(seller);
        subscription.setUserAccount(userAccount);
        subscription.setStatus(SubscriptionStatusEnum.ACTIVE);
        subscription.setCfValue("cf_id_contrat_carte", carte.concaId);
        if (carte.contratNumero != null) {
        	subscription.setCfValue("cf_num_carte", carte.numeroCarte);
        }

        // getOffer returns null for any offer other than ENERGEO or CCPRO, including a null one.
        OfferTemplate offer = services.getOffer(carte);
        if (offer == null) {
            return CreationResult.fail("L'offre est erroné", "CARTE004");
        }
        subscription.setOffer(offer);

        subscription.setCfValue("cf_offre_carte", carte.concaOffre);
        subscription.setCfValue("cf_conca_duplicata", carte.concaDuplicata?1:0);

        subscription.setCode(carte.contratNumero+"-SUB-"+carte.concaId);

        // -- ccpro
        if (offer.getCode().equals(OFFER_CCPRO)) {
            HandlingResult hr = this.ccproToCF(carte.ccpro, subscription,"C");
            if(hr.isError()){
                return CreationResult.fail(hr.error, hr.code);
            }
        }

        // -- energeo
        if (offer.getCode().equals(OFFER_ENERGEO)) {
            // An ENERGEO card needs an expiration date at creation; updateDateChRenouvEnergeo
            // later only moves this date forward.
            if (carte.energeo.dateExpirationEnergeo == null) {
                return CreationResult.fail("La date expiration energeo est erronée","CARTE007");
            }
            subscription.setCfValue("cf_date_energeo_expiration", carte.energeo.dateExpirationEnergeo);

            HandlingResult hr = this.energeoToCF(carte.energeo, subscription,"C");
            if(hr.isError()){
                return CreationResult.fail(hr.error, hr.code);
            }

        }

        // Both entry methods run verifCarte first, which already rejects a null concaId, so this
        // check cannot fail on their path.
        if (carte.concaId == null) {
            return CreationResult.fail("ID Contrat carte est erroné","CARTE001");
        }
        subscription.setCfValue("cf_id_contrat_carte", carte.concaId);

        if(carte.concaStatus==null){
            return CreationResult.fail("carte " + carte.concaId + " a un statut null", "CARTE002");
        }

        // Billable mode only creates Facturable cards; any other status is skipped with a warning,
        // not failed. In non-billable mode any non-null status passes.
        if(!carte.concaStatus.equals(FACTURABLE) && facturable){
            log.warn("nouvelle carte " + carte.concaId +" a un statut : "+carte.concaStatus+" ; pour création, doit être : Facturable", "CARTE002");
            return CreationResult.skip();
        }
        // getCarteStatus stores NonFacturable, without a space, for every status other than
        // Facturable.
        subscription.setCfValue("cf_statut_contrat_carte", getCarteStatus(carte.concaStatus));

        if(carte.concaDate==null){
            return CreationResult.fail("carte " + carte.concaId + " a sa date statut contrat carte null", "CARTE003");
        }
        subscription.setCfValue("cf_date_statut_contrat_carte", carte.concaDate);

        if(carte.concaDateExpedition == null){
            return CreationResult.fail("carte " + carte.concaId + " a sa date d'expédition null", "CARTE006");
        }
        Date dateExpedition = carte.concaDateExpedition;
        subscription.setCfValue("cf_date_expedition_carte", dateExpedition);

        // Sets a base flag of 1 over an unbounded period at priority 0, then addValueToCfStatus
        // adds the card's own status from concaDate at priority 1. Example: a Facturable card gets
        // 1 from concaDate, while a Non Facturable card in non-billable mode gets 0 from concaDate
        // above the base 1.
        subscription.setCfValue(CF_CARTE_FACTURABLE, new DatePeriod(null,null), 0, 1L);
        this.addValueToCfStatus(subscription, carte.concaStatus, CF_CARTE_FACTURABLE, carte.concaDate);
        Date date;
        // Subscription date is the expedition date plus three business days in billable mode and
        // the current time otherwise; the product activation dates derive from it.
        if(facturable) {
        	date = services.addBDtoDate(dateExpedition);
        }else {
        	date = new Date();
        }
        subscription.setSubscriptionDate(date);

        // The badge type is validated only here, after the offer and status fields were filled; a
        // null badge is allowed.
        if(carte.concaBadge != null && !LIBERT.equals(carte.concaBadge) && !EUROTOLL.equals(carte.concaBadge)) {
            return CreationResult.fail("carte " + carte.concaId + " a un type de badge inconnu : " + carte.concaBadge, "CARTE005");
        }

        // -- libert
        if (LIBERT.equals(carte.concaBadge)) {

            subscription.setCfValue("cf_LiberT_facturation_mens", carte.libert.factuMensuelLiberT?1:0);
            subscription.setCfValue("cf_type_badge", "LIBERT");

            HandlingResult hr = this.libertToCF(carte.libert, subscription,"C");
            if(hr.isError()){
                return CreationResult.fail(hr.error, hr.code);
            }
            
            // Checked after libertToCF, so a price date error is reported before a missing badge
            // number.
            if(carte.libert.numBadgeLiberT == null){
                return CreationResult.fail("Le numéro de badge LiberT est erroné","CARTE008");
            }
            subscription.setCfValue("cf_LiberT_num", carte.libert.numBadgeLiberT);
            
            String statutBadgeLiberT = carte.libert.statutBadgeLiberT;
            if (statutBadgeLiberT == null){
                return CreationResult.fail("Le statut badge LiberT est erroné","CARTE009");
            }
            // Only the two exact status strings are accepted; the stored value drops the space of
            // Non Facturable.
            if(!FACTURABLE.equals(statutBadgeLiberT) && !NON_FACTURABLE.equals(statutBadgeLiberT)){
                return CreationResult.fail("Le statut badge LiberT est erroné","CARTE009");
            }
            if(FACTURABLE.equals(statutBadgeLiberT)){
                subscription.setCfValue("cf_LiberT_statut", "Facturable");
            }
            
            if(NON_FACTURABLE.equals(statutBadgeLiberT)){
                subscription.setCfValue("cf_LiberT_statut", "NonFacturable");
            }


            if(carte.libert.dateEncodageLiberT == null){
                return CreationResult.fail("La date encodage LiberT est erronée","CARTE0010");
            }
            subscription.setCfValue("cf_LiberT_date_encodage", carte.libert.dateEncodageLiberT);

            if(carte.libert.dateStatutLiberT == null){
                return CreationResult.fail("La date statut LiberT est erronée","CARTE011");
            }
            subscription.setCfValue("cf_LiberT_date_statut", carte.libert.dateStatutLiberT);
            
            // The badge flag base is 1 only for a Facturable badge in billable mode. In
            // non-billable mode it stays 0 and no dated value is added.
            if(facturable && FACTURABLE.equals(carte.libert.statutBadgeLiberT)) {
            	subscription.setCfValue(CF_BADGE_FACTURABLE, new DatePeriod(null,null), 0, 1L);
            }else {
            	subscription.setCfValue(CF_BADGE_FACTURABLE, new DatePeriod(null,null), 0, 0L);
            }
            if(facturable) {
            	this.addValueToCfStatus(subscription, statutBadgeLiberT, CF_BADGE_FACTURABLE, carte.libert.dateStatutLiberT);
            }
        }

        // -- eurotoll
        if (EUROTOLL.equals(carte.concaBadge)) {

            subscription.setCfValue("cf_eurotoll_factu_quinzaine", carte.eurotoll.factuQuinzaineEurotoll?1:0);
            subscription.setCfValue("cf_type_badge", "EUROTOLL");

            // Both Eurotoll price lists must be non-null. An empty list passes this check, and
            // eurotollToCF then leaves that field as it was.
            if (carte.eurotoll.fraisGestionEurotoll == null) {
                return CreationResult.fail("Le frais de gestion Eurotoll est erronée","CARTE016");
            }

            if (carte.eurotoll.tarifQuinzaineEurotoll == null) {
                return CreationResult.fail("Le tarif quinzaine Eurotoll est erronée","CARTE018");
            }

            HandlingResult hr = this.eurotollToCF(carte.eurotoll, subscription,"C");
            if(hr.isError()){
                return CreationResult.fail(hr.error, hr.code);
            }

            if(carte.eurotoll.numBadgeEurotoll == null){
                return CreationResult.fail("Le numéro de badge Eurotoll est erroné","CARTE012");
            }
            subscription.setCfValue("cf_eurotoll_num", carte.eurotoll.numBadgeEurotoll);

            // A status other than the two known strings is not rejected, only not stored. In
            // billable mode such a status, like a null one, still adds a 0 flag value through
            // addValueToCfStatus.
            if(carte.eurotoll.statutBadgeEurotoll != null && (FACTURABLE.equals(carte.eurotoll.statutBadgeEurotoll) || NON_FACTURABLE.equals(carte.eurotoll.statutBadgeEurotoll))){
                subscription.setCfValue("cf_eurotoll_statut", carte.eurotoll.statutBadgeEurotoll);
            }
            
            if(carte.eurotoll.dateEncodageEurotoll == null){
                return CreationResult.fail("La date encodage Eurotoll est erronée","CARTE014");
            }
            subscription.setCfValue("cf_eurotoll_date_encodage", carte.eurotoll.dateEncodageEurotoll);

            if(carte.eurotoll.dateStatutEurotoll == null){
                return CreationResult.fail("La date statut Eurotoll est erronée","CARTE015");
            }
            if(facturable && FACTURABLE.equals(carte.eurotoll.statutBadgeEurotoll)) {
            	subscription.setCfValue(CF_BADGE_FACTURABLE, new DatePeriod(null,null), 0, 1L);
            }else {
            	subscription.setCfValue(CF_BADGE_FACTURABLE, new DatePeriod(null,null), 0, 0L);
            }
            if(facturable) {
            	this.addValueToCfStatus(subscription,carte.eurotoll.statutBadgeEurotoll, CF_BADGE_FACTURABLE, carte.eurotoll.dateStatutEurotoll);
            }
            subscription.setCfValue("cf_eurotoll_date_status", carte.eurotoll.dateStatutEurotoll);

        }

        // A card with no badge still gets the badge flag, set to 0.
        if (!LIBERT.equals(carte.concaBadge) && !EUROTOLL.equals(carte.concaBadge)) {
        	subscription.setCfValue(CF_BADGE_FACTURABLE, new DatePeriod(null,null), 0, 0L);
        }
        // carte.options must be present; a null section throws here, and the catch below rethrows
        // it as BusinessException.
        subscription.setCfValue("cf_option_lavage", carte.options.lavage);
        subscription.setCfValue("cf_option_centre_auto", carte.options.centreAuto);
        subscription.setCfValue("cf_option_achat_boutique", carte.options.achatBoutique);

        return CreationResult.ok(subscription);
        } catch (Exception e){
        	log.error(e.getMessage(), e);
            throw new BusinessException(e);
        }
    }

    /**
     * Maps any status other than Facturable, null included, to NonFacturable.
     */
    private String getCarteStatus(String concaStatus) {
        return FACTURABLE.equals(concaStatus)? "Facturable":"NonFacturable";
    }
    
    /**
     * Update path: computes 1 for Facturable and 0 for any other or a null status, then leaves to
     * EntityUpdateTools.addValueIFRequired whether a dated value is added.
     */
    private void updateValueToCfStatus(Subscription subscription, String facturable, String cf_code, Date date) {
    	long value = 0;
    	if (FACTURABLE.equals(facturable)) {
    		value = 1L;
    	}
    	EntityUpdateTools.addValueIFRequired(subscription, cf_code, value, date, null);
    }
    
    /**
     * Creation path: appends the 1 or 0 status flag, starting at the given date, at the next
     * priority above the values already stored for that code.
     */
    private void addValueToCfStatus(Subscription subscription, String facturable, String cf_code, Date date) {
    	int priority = getLastPriority(subscription, cf_code);
    	long value = 0;
    	if (FACTURABLE.equals(facturable)) {
    		value = 1L;
    	}
    	addValueToCfStatus(subscription, cf_code, date, priority, value);
    }

	/**
	 * Returns one more than the highest priority stored for the code. It returns 0 when the
	 * subscription has no values, no map or no entry for the code, and also when reading throws.
	 * Example: stored priorities 0 and 2 give 3.
	 */
	private int getLastPriority(Subscription subscription, String cfCode) {
		try {
			CustomFieldValues  cfValues = subscription.getCfValues();
	    	if (cfValues == null) {
	    		return 0;
	    	}
	    	Map<String, List<CustomFieldValue>> valuesByCode = cfValues.getValuesByCode();
	    	if (valuesByCode == null) {
	    		return 0;
	    	}
	    	List<CustomFieldValue> customFieldValues = valuesByCode.get(cfCode);
	    	if (customFieldValues == null || customFieldValues.isEmpty()) {
	    		return 0;
	    	}
	        return customFieldValues.stream().mapToInt(cfv -> cfv.getPriority()).max().orElse(0) + 1;
		} catch (Exception e) {
			log.error(e.getMessage());
			return 0;
		}
	}
    
    /**
     * The period opens at the given date and has no end.
     */
    private void addValueToCfStatus(Subscription subscription, String cfCode, Date date, int priority, long value) {
    	subscription.setCfValue(cfCode, new DatePeriod(date,null), priority, value);
    }

    /**
     * Partial update: each card field that is null leaves its stored value alone, while the
     * duplicate flag and the three options are always overwritten. An error from a price section
     * returns before the final update call, with the custom fields already changed in memory. The
     * method returns CreationResult results, which serve as HandlingResult values.
     */
    public HandlingResult updateSubscription(Subscription subscription, CarteSiplec carte, TxServices services) {

        subscription.setCfValue("cf_conca_duplicata", carte.concaDuplicata?1:0);

        if (carte.concaId != null) {
            subscription.setCfValue("cf_id_contrat_carte", carte.concaId);
        }

        if (carte.numeroCarte != null) {
            subscription.setCfValue("cf_num_carte", carte.numeroCarte);
        }

        if (carte.concaStatus != null) {
            // Only the two known statuses change the stored status; any other value keeps it.
            if (carte.concaStatus.equals(NON_FACTURABLE)) {
                subscription.setCfValue("cf_statut_contrat_carte", "NonFacturable");
            }

            if (carte.concaStatus.equals(FACTURABLE)) {
                subscription.setCfValue("cf_statut_contrat_carte", FACTURABLE);
            }
        }

        // The billable flag history follows concaDate; with a null concaStatus the value passed is
        // 0.
        if(carte.concaDate != null){
            subscription.setCfValue("cf_date_statut_contrat_carte", carte.concaDate);
            this.updateValueToCfStatus(subscription, carte.concaStatus, CF_CARTE_FACTURABLE, carte.concaDate);
        }

        if (carte.concaOffre != null) {

            // An offer that getOffer does not know is ignored here instead of failing, unlike in
            // createSubscription.
            OfferTemplate offer = services.getOffer(carte);
            if(offer!=null){
                subscription.setOffer(offer);
                subscription.setCfValue("cf_offre_carte", carte.concaOffre);

                if (offer.getCode().equals(OFFER_ENERGEO)) {
                    HandlingResult hr = this.energeoToCF(carte.energeo, subscription,"U");
                    if(hr.isError()){
                        return CreationResult.fail(hr.error, hr.code);
                    }
                }

                if (offer.getCode().equals(OFFER_CCPRO)) {
                    HandlingResult hr = this.ccproToCF(carte.ccpro, subscription,"U");
                    if(hr.isError()){
                        return CreationResult.fail(hr.error, hr.code);
                    }
                }
            }

        }
        
        String badge = carte.concaBadge;
        // Badge data is merged only for the badge the card names; a null badge leaves both badge
        // sections and cf_type_badge unchanged.
        if (LIBERT.equals(badge)) {
            subscription.setCfValue("cf_LiberT_facturation_mens", carte.libert.factuMensuelLiberT?1:0);
            subscription.setCfValue("cf_type_badge", "LIBERT");

            HandlingResult hr = this.libertToCF(carte.libert, subscription,"U");
            if(hr.isError()){
                return CreationResult.fail(hr.error, hr.code);
            }

            if(carte.libert.numBadgeLiberT != null){
                subscription.setCfValue("cf_LiberT_num", carte.libert.numBadgeLiberT);
            }
            
            String statutBadgeLiberT = carte.libert.statutBadgeLiberT;
            if(statutBadgeLiberT != null){
                if(FACTURABLE.equals(statutBadgeLiberT)){
                    subscription.setCfValue("cf_LiberT_statut", "Facturable");
                }
                if(NON_FACTURABLE.equals(statutBadgeLiberT)){
                    subscription.setCfValue("cf_LiberT_statut", "NonFacturable");
                }

            }
            
            if(carte.libert.dateEncodageLiberT != null){
                subscription.setCfValue("cf_LiberT_date_encodage", carte.libert.dateEncodageLiberT);
            }

            if(carte.libert.dateStatutLiberT != null){
                subscription.setCfValue("cf_LiberT_date_statut", carte.libert.dateStatutLiberT);
                // The badge flag is recomputed from statutBadgeLiberT, which may be null and then
                // counts as 0.
                this.updateValueToCfStatus(subscription, statutBadgeLiberT, CF_BADGE_FACTURABLE, carte.libert.dateStatutLiberT);
            }
        }

        if (EUROTOLL.equals(badge)) {
            subscription.setCfValue("cf_eurotoll_factu_quinzaine", carte.eurotoll.factuQuinzaineEurotoll?1:0);
            subscription.setCfValue("cf_type_badge", "EUROTOLL");

            HandlingResult hr = this.eurotollToCF(carte.eurotoll, subscription,"U");
            if(hr.isError()){
                return CreationResult.fail(hr.error, hr.code);
            }

            if(carte.eurotoll.numBadgeEurotoll != null){
                subscription.setCfValue("cf_eurotoll_num", carte.eurotoll.numBadgeEurotoll);
            }

            if(carte.eurotoll.statutBadgeEurotoll != null && (FACTURABLE.equals(carte.eurotoll.statutBadgeEurotoll) || NON_FACTURABLE.equals(carte.eurotoll.statutBadgeEurotoll))){
                subscription.setCfValue("cf_eurotoll_statut", carte.eurotoll.statutBadgeEurotoll);
            }

            if(carte.eurotoll.dateEncodageEurotoll != null){
                subscription.setCfValue("cf_eurotoll_date_encodage", carte.eurotoll.dateEncodageEurotoll);
            }

            if(carte.eurotoll.dateStatutEurotoll != null){
                subscription.setCfValue("cf_eurotoll_date_status", carte.eurotoll.dateStatutEurotoll);
                this.updateValueToCfStatus(subscription, carte.eurotoll.statutBadgeEurotoll, CF_BADGE_FACTURABLE, carte.eurotoll.dateStatutEurotoll);
            }
        }

        // carte.options must be non-null here too.
        subscription.setCfValue("cf_option_lavage", carte.options.lavage);
        subscription.setCfValue("cf_option_centre_auto", carte.options.centreAuto);
        subscription.setCfValue("cf_option_achat_boutique", carte.options.achatBoutique);

        // Persists all the changes above in a single call.
        services.subscriptionService.update(subscription);
        return CreationResult.ok(subscription);
    }

    /**
     * For each non-empty price list, the whole existing field is removed and rebuilt by
     * addPriceToCF, so the card's list replaces the stored price history instead of extending it.
     * A null or empty list leaves the field as it was.
     */
    private HandlingResult eurotollToCF(BadgeEurotoll eurotoll, Subscription subscription,String CU){
        //-- frais gestion eurotoll
        ArrayList<Tarif> fge = eurotoll.fraisGestionEurotoll;
        if( fge != null && !fge.isEmpty()){
        		if(subscription.getCfValue("cf_eurotoll_gestion") != null)
        			subscription.removeCfValue("cf_eurotoll_gestion");
        	    if(!this.addPriceToCF(subscription, fge, "cf_eurotoll_gestion")){
        	        return HandlingResult.error("Erreur de parsing date fraisGestionEurotoll", "CARTE017");
        	    }
        }

        //-- Tarif quinzaine Eurotoll
        ArrayList<Tarif> tqe = eurotoll.tarifQuinzaineEurotoll;
        if(tqe != null && !tqe.isEmpty()){
        	if(subscription.getCfValue("cf_eurotoll_tarif_quinzaine") != null)
        		subscription.removeCfValue("cf_eurotoll_tarif_quinzaine");
            if(!this.addPriceToCF(subscription, tqe, "cf_eurotoll_tarif_quinzaine")){
            	 return HandlingResult.error("Erreur de parsing date tarifQuinzaineEurotoll", "CARTE017");
            }
        }

        return HandlingResult.SUCCESS;
    }

    /**
     * Applies the same replace-on-non-empty rule to the three LIBERT price fields; the first list
     * that fails stops the rest.
     */
    private HandlingResult libertToCF(BadgeLibert libert, Subscription subscription,String CU){
        //-- frais gestion LiberT
        ArrayList<Tarif> fgl = libert.fraisGestionLiberT;
        if(fgl != null && !fgl.isEmpty()){
        	if(subscription.getCfValue("cf_prx_LiberT_gestion") != null)
        		subscription.removeCfValue("cf_prx_LiberT_gestion");
            if(!this.addPriceToCF(subscription, fgl, "cf_prx_LiberT_gestion")){
                return HandlingResult.error("Erreur de parsing date fraisGestionLiberT", "CARTE017");
            }
        }
        //-- tarif annuel LiberT
        ArrayList<Tarif> tal = libert.tarifAnnuelliberT;
        if(tal != null && !tal.isEmpty()){
            if(subscription.getCfValue("cf_prx_LiberT_abo_annu") != null)
            	subscription.removeCfValue("cf_prx_LiberT_abo_annu");
            if(!this.addPriceToCF(subscription, tal, "cf_prx_LiberT_abo_annu")){
                return HandlingResult.error("Erreur de parsing date tarifAnnuelLiberT", "CARTE017");
            }
        }
        //-- tarif mensuel LiberT
        ArrayList<Tarif> tml = libert.tarifMensuelLiberT;
        if(tml != null && !tml.isEmpty()){
            if(subscription.getCfValue("cf_prx_LiberT_abo_mens") != null)
            	subscription.removeCfValue("cf_prx_LiberT_abo_mens");
            if(!this.addPriceToCF(subscription, tml, "cf_prx_LiberT_abo_mens")){
                return HandlingResult.error("Erreur de parsing date tarifMensuelLiberT", "CARTE017");
            }
        }

        return HandlingResult.SUCCESS;
    }

    /**
     * Applies the same rule to the two CCPRO subscription price fields.
     */
    private HandlingResult ccproToCF(CarteCCPro ccpro, Subscription subscription,String CU){
        //-- Tarif mensuel CCPRO
        ArrayList<Tarif> tmc = ccpro.tarifMensuelCcpro;
        if(tmc != null && !tmc.isEmpty()){
        	if(subscription.getCfValue("cf_ccpro_abo_mensuel") != null)
            	subscription.removeCfValue("cf_ccpro_abo_mensuel");
            if(!this.addPriceToCF(subscription, tmc, "cf_ccpro_abo_mensuel")){
                return HandlingResult.error("Erreur de parsing date tarifMensuelCcpro", "CARTE017");
            }
        }

        //-- Tarif quinzaine CCPRO
        ArrayList<Tarif> tqc = ccpro.tarifQuinzaineCcpro;
        if(tqc != null && !tqc.isEmpty()){
        	if(subscription.getCfValue("cf_ccpro_abo_quinz") != null)
            	subscription.removeCfValue("cf_ccpro_abo_quinz");
            if(!this.addPriceToCF(subscription, tqc, "cf_ccpro_abo_quinz")){
                return HandlingResult.error("Erreur de parsing date tarifQuinzaineCcpro", "CARTE017");
            }
        }

        return HandlingResult.SUCCESS;
    }

    /**
     * Unlike the other sections, only a null list is skipped. An empty ENERGEO list still clears
     * its field, which addPriceToCF then reseeds with 0.0 and nothing else.
     */
    private HandlingResult energeoToCF(CarteEnergeo energeo, Subscription subscription,String CU){
        //-- Frais Emission Energeo 
        ArrayList<Tarif> fee = energeo.fraisEmissionEnergeo;
        if(fee != null){
        	if(subscription.getCfValue("cf_prx_energeo_emission") != null)
            	subscription.removeCfValue("cf_prx_energeo_emission");
            if(!this.addPriceToCF(subscription, fee, "cf_prx_energeo_emission")){
                return HandlingResult.error("Erreur de parsing date FraisEmissionEnergeo", "CARTE017");
            }
        }

        //-- Frais Remplacement Energeo 
        ArrayList<Tarif> fere = energeo.fraisReemissionEnergeo;
        if(fere != null){
        	if(subscription.getCfValue("cf_prx_energeo_carte_de_remplacement") != null)
            	subscription.removeCfValue("cf_prx_energeo_carte_de_remplacement");
            if(!this.addPriceToCF(subscription, fere, "cf_prx_energeo_carte_de_remplacement")){
                return HandlingResult.error("Erreur de parsing date fraisRemplacementEnergeo", "CARTE017");
            }
        }

        //-- Frais Gestion Energeo Non Préférentiel
        ArrayList<Tarif> fge = energeo.fraisGestionEnergeo;
        if(fge != null){
        	if(subscription.getCfValue("cf_prx_energeo_gestion_non_pref") != null)
            	subscription.removeCfValue("cf_prx_energeo_gestion_non_pref");
            if(!this.addPriceToCF(subscription, fge, "cf_prx_energeo_gestion_non_pref")){
                return HandlingResult.error("Erreur de parsing date fraisGestionEnergeo", "CARTE017");
            }
        }

        //-- Frais Gestion Energeo préférentiel
        ArrayList<Tarif> fgpe = energeo.fraisGestionPrefEnergeo;
        if(fgpe != null){
        	if(subscription.getCfValue("cf_prx_energeo_gestion_pref") != null)
            	subscription.removeCfValue("cf_prx_energeo_gestion_pref");
            if(!this.addPriceToCF(subscription, fgpe, "cf_prx_energeo_gestion_pref")){
                return HandlingResult.error("Erreur de parsing date fraisGestionPrefEnergeo", "CARTE017");
            }
        }

        //-- Frais renouvellement Energeo
        ArrayList<Tarif> fre = energeo.fraisRenouvellementEnergeo;
        if(fre != null){
        	if(subscription.getCfValue("cf_prx_energeo_renouv") != null)
            	subscription.removeCfValue("cf_prx_energeo_renouv");
        	if(!this.addPriceToCF(subscription, fre, "cf_prx_energeo_renouv")){
                return HandlingResult.error("Erreur de parsing date fraisRenouvellementEnergeo", "CARTE017");
            }
        }

        return HandlingResult.SUCCESS;
    }

    /**
     * Writes a list of dated prices as versioned values of one field. When the field is absent it
     * first seeds 0.0 at priority 0, then gives each price the next priority. A single price opens
     * at its start date; several are sorted by start date, and each runs to the next one's start
     * while the last stays open. Example: p1, p2, p3 starting d1 < d2 < d3 on an empty field give
     * 0.0 at 0, then p1 from d1 to d2 at 1, p2 from d2 to d3 at 2, and p3 from d3 at 3. Any
     * exception returns false, which every caller reports as CARTE017.
     */
    public boolean addPriceToCF(Subscription subscription, ArrayList<Tarif> prices, String cf){
        try{

            if(!subscription.hasCfValue(cf)){
                subscription.setCfValue(cf, new DatePeriod(),0,0.0);
            }

            if(prices.size() == 1){
                Date dateDebut = prices.get(0).dateDebut;
                DatePeriod datePeriod = new DatePeriod();
                datePeriod.setFrom(dateDebut);

                Integer priority = getLastPriority(subscription, cf);

                subscription.setCfValue(cf, datePeriod, priority, prices.get(0).prix);
            }else{
                // Sorts the caller's list in place; a null start date in a list of several prices
                // throws here, and the method then returns false.
                prices.sort(Comparator.comparing(tarif -> tarif.dateDebut));

                // An empty list skips this loop, leaving only the seeded value.
                for(int i = 0; i < prices.size(); i++){
                    DatePeriod datePeriod = new DatePeriod();
                    if(i < prices.size()-1){

                        datePeriod.setFrom(prices.get(i).dateDebut);
                        datePeriod.setTo(prices.get(i+1).dateDebut);
                    }else{
                        datePeriod.setFrom(prices.get(i).dateDebut);
                    }
                    // Recomputed on each pass, so the priorities rise by one per price.
                    Integer priority = getLastPriority(subscription, cf);

                    subscription.setCfValue(cf, datePeriod, priority, prices.get(i).prix);

                }
            }



        }catch (Exception e){
            return false;
        }
        return true;
    }
    /**
     * Bundle of platform services, each resolved through getServiceInterface when the instance is
     * built, plus small product helpers. As an inner class it uses the outer bean's constants
     * directly.
     */
    class TxServices implements ServiceAble {

        AccessService accessService = (AccessService) getServiceInterface(AccessService.class);
        ActivateService activateService = (ActivateService) getServiceInterface(ActivateService.class);
        BillingAccountService billingAccountService = (BillingAccountService) getServiceInterface(BillingAccountService.class);
        CalendarBankingService calendarBankingService = (CalendarBankingService) getServiceInterface(CalendarBankingService.class);
        CustomerService customerService = (CustomerService) getServiceInterface(CustomerService.class);
        OfferTemplateService offerTemplateService = (OfferTemplateService) getServiceInterface(OfferTemplateService.class);
        OneShotChargeInstanceService oneShotChargeInstanceService = (OneShotChargeInstanceService) getServiceInterface(OneShotChargeInstanceService.class);
        OneShotChargeTemplateService oneShotChargeTemplateService = (OneShotChargeTemplateService) getServiceInterface(OneShotChargeTemplateService.class);
        RecurringChargeInstanceService recurringChargeInstanceService = (RecurringChargeInstanceService) getServiceInterface(RecurringChargeInstanceService.class);
        SellerService sellerService = (SellerService) getServiceInterface(SellerService.class);
        ServiceInstanceService serviceInstanceService = (ServiceInstanceService) getServiceInterface(ServiceInstanceService.class);
        SubscriptionService subscriptionService = (SubscriptionService) getServiceInterface(SubscriptionService.class);
        SubscriptionTerminationReasonService subscriptionTerminationReasonService = (SubscriptionTerminationReasonService) getServiceInterface(SubscriptionTerminationReasonService.class);
        UserAccountService userAccountService = (UserAccountService) getServiceInterface(UserAccountService.class);
        

        /**
         * add 3 business days to date
         */
        Date addBDtoDate(Date date) {
        	// Relies on calendarBankingService to count the business days; used for subscription
        	// start dates and LIBERT start dates.
        	return calendarBankingService.addBusinessDaysToDate(date, 3);
        }
        
        /**
         * Ends every ACTIVE instance of the product on the subscription at the given date with the
         * TERMINATE_SERVICE reason, and does nothing when none is active. The reason is looked up
         * on every call, even when nothing is then terminated.
         */
        void terminateProductIfActive(Subscription sub, String productCode, Date dateTermination) {
            SubscriptionTerminationReason subscriptionTerminationReason = subscriptionTerminationReasonService.findByCodeReason(TERMINATE_SERVICE);
            if (isProductActive(sub, productCode, dateTermination)) {
                List<ServiceInstance> list = this.findActiveService(sub, productCode, dateTermination).collect(Collectors.toList());

                for (ServiceInstance service : list) {
                    serviceInstanceService.terminateService(service, dateTermination, subscriptionTerminationReason, String.valueOf(0));
                }
            }
        }
        
        /**
         * Matches instances by product code and subscription code and keeps only those whose
         * status is ACTIVE.
         */
        Stream<ServiceInstance> findActiveService(Subscription sub, String productCode, Date date){
            return serviceInstanceService.findByCodeAndCodeSubscription(productCode,sub.getCode()).stream()
                    .filter(serviceInstance -> serviceInstance.getStatus().equals(InstanceStatusEnum.ACTIVE));
        }

        /**
         * Same map shape that the outer activateProductIfInactive builds, dated at the
         * subscription date.
         */
        Map<String,Object> makeProductToActivate(Subscription subscription, String prodCarte ){
            Map<String, Object> product = new HashMap<String,Object>();
        	product.put("code", prodCarte);
        	product.put("date", subscription.getSubscriptionDate());
        	return product;
        }
        
        boolean isProductActive(Subscription sub, String prodCode, Date date) {
            return this.findActiveService(sub, prodCode, date).findAny().isPresent();
        }

        /**
         * Activates only when no ACTIVE instance exists, replacing the map's date with changeDate
         * so that the caller chooses the start date.
         */
        void activateProductIfInactive(Subscription sub, String serviceCodeActivate, Date changeDate) {

            if (!isProductActive(sub, serviceCodeActivate, changeDate)) {
                Map<String, Object> product = this.makeProductToActivate(sub, serviceCodeActivate);
                product.put("date", changeDate);
                activateService.activateProduct(sub, List.of(product));
            }
        }

        /**
         * Links the card id to the subscription as the access user id, then persists the access.
         */
        Access createAccess(Subscription subscription, String concaId) {
            Access access = new Access();
            access.setAccessUserId(concaId);
            access.setSubscription(subscription);
            accessService.create(access);
            return access;
        }

        /**
         * Uses the same code pattern as the lookup in createCarte, so a later entry for the same
         * card finds this account instead of creating another.
         */
        UserAccount createUserAccount(BillingAccount billingAccount, String concaId, String contratNumero) {
            UserAccount userAccount = new UserAccount();
            userAccount.setCode(contratNumero+"-UA-"+concaId);
            userAccount.setBillingAccount(billingAccount);
            userAccountService.create(userAccount);
            return userAccount;
        }

        /**
         * Maps the card's offer to its offer template. String.valueOf sends a null offer to the
         * default branch, which returns null.
         */
        OfferTemplate getOffer(CarteSiplec carte) {
            switch (String.valueOf(carte.concaOffre)) {
                case ENERGEO:
                    return offerTemplateService.findByCode(OFFER_ENERGEO);
                case CCPRO:
                    return offerTemplateService.findByCode(OFFER_CCPRO);
                default: return null;
            }
        }
    }

}
