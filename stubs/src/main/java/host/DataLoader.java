// Stand-in host (not this project): loads a data file into the in-memory stand-in of the billing
// platform's API, through its services.
package host;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.meveo.model.BusinessEntity;
import org.meveo.model.DatePeriod;
import org.meveo.model.admin.Seller;
import org.meveo.model.billing.BillingAccount;
import org.meveo.model.billing.Subscription;
import org.meveo.model.billing.SubscriptionTerminationReason;
import org.meveo.model.catalog.OfferTemplate;
import org.meveo.model.catalog.OneShotChargeTemplate;
import org.meveo.model.catalog.ServiceTemplate;
import org.meveo.model.cpq.Product;
import org.meveo.model.cpq.ProductVersion;
import org.meveo.model.crm.Customer;
import org.meveo.model.crm.CustomerAccount;
import org.meveo.model.crm.CustomerCategory;
import org.meveo.service.admin.impl.SellerService;
import org.meveo.service.base.PersistenceService;
import org.meveo.service.billing.impl.BillingAccountService;
import org.meveo.service.billing.impl.SubscriptionService;
import org.meveo.service.catalog.impl.OfferTemplateService;
import org.meveo.service.catalog.impl.OneShotChargeTemplateService;
import org.meveo.service.catalog.impl.ServiceTemplateService;
import org.meveo.service.cpq.ProductService;
import org.meveo.service.crm.impl.CustomerCategoryService;
import org.meveo.service.crm.impl.CustomerService;
import org.meveo.service.crm.impl.SubscriptionTerminationReasonService;
import org.meveo.service.custom.CustomTableService;

public class DataLoader {

    public static final String TABLE = "CT_CARTE_MAJ_TEMP";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** What a data file holds; any part may be left out. */
    public static class DataFile {
        public List<String> sellers = List.of();
        public List<String> offerTemplates = List.of();
        /** service template code -> codes of its recurring charges */
        public Map<String, List<String>> serviceTemplates = Map.of();
        /** product code -> date (dd/MM/yyyy) its version is published from */
        public Map<String, String> products = Map.of();
        public List<String> oneShotChargeTemplates = List.of();
        public List<String> terminationReasons = List.of();
        /** customer code -> customer category code */
        public Map<String, String> customers = Map.of();
        /** codes of the customers that have a contract subscription CODE-SUB */
        public List<String> contractSubscriptions = List.of();
        /** CT_CARTE_MAJ_TEMP rows; cf_contenu may be given as the card's JSON object */
        public List<Map<String, Object>> rows = List.of();
    }

    @Inject
    SellerService sellerService;
    @Inject
    OfferTemplateService offerTemplateService;
    @Inject
    ServiceTemplateService serviceTemplateService;
    @Inject
    ProductService productService;
    @Inject
    OneShotChargeTemplateService oneShotChargeTemplateService;
    @Inject
    SubscriptionTerminationReasonService subscriptionTerminationReasonService;
    @Inject
    CustomerCategoryService customerCategoryService;
    @Inject
    CustomerService customerService;
    @Inject
    BillingAccountService billingAccountService;
    @Inject
    SubscriptionService subscriptionService;
    @Inject
    CustomTableService customTableService;

    /** Loads the data and answers the ids of the rows it added, in order. */
    public List<Long> load(String json) throws JsonProcessingException {
        DataFile data = MAPPER.readValue(json, DataFile.class);
        createAll(data.sellers, Seller::new, sellerService);
        createAll(data.offerTemplates, OfferTemplate::new, offerTemplateService);
        createAll(data.oneShotChargeTemplates, OneShotChargeTemplate::new, oneShotChargeTemplateService);
        createAll(data.terminationReasons, SubscriptionTerminationReason::new, subscriptionTerminationReasonService);
        data.serviceTemplates.forEach((code, charges) -> {
            ServiceTemplate template = named(new ServiceTemplate(), code);
            template.getRecurringChargeCodes().addAll(charges);
            serviceTemplateService.create(template);
        });
        data.products.forEach((code, publishedFrom) -> {
            Product product = named(new Product(), code);
            product.getVersions().add(new ProductVersion(product, new DatePeriod(publishedFrom, null, "dd/MM/yyyy")));
            productService.create(product);
        });
        data.customers.forEach((code, categoryCode) -> {
            CustomerCategory category = customerCategoryService.findByCode(categoryCode);
            if (category == null) {
                category = named(new CustomerCategory(), categoryCode);
                customerCategoryService.create(category);
            }
            Customer customer = named(new Customer(), code);
            customer.setCustomerCategory(category);
            customer.setSeller(sellerService.findByCode("SIPLEC"));
            customerService.create(customer);
            CustomerAccount customerAccount = named(new CustomerAccount(), code + "-CA");
            customerAccount.setCustomer(customer);
            BillingAccount billingAccount = named(new BillingAccount(), code + "-BA");
            billingAccount.setCustomerAccount(customerAccount);
            billingAccountService.create(billingAccount);
        });
        data.contractSubscriptions.forEach(code -> subscriptionService.create(named(new Subscription(), code + "-SUB")));

        List<Long> rowIds = new ArrayList<>();
        for (Map<String, Object> row : data.rows) {
            Map<String, Object> values = new HashMap<>(row);
            if (!(values.get("cf_contenu") instanceof String)) {
                values.put("cf_contenu", MAPPER.writeValueAsString(values.get("cf_contenu")));
            }
            values.putIfAbsent("cf_statut", "A_TRAITER");
            rowIds.add(customTableService.create(TABLE, values));
        }
        return rowIds;
    }

    private static <E extends BusinessEntity> void createAll(List<String> codes, Supplier<E> factory, PersistenceService<E> service) {
        codes.forEach(code -> service.create(named(factory.get(), code)));
    }

    private static <E extends BusinessEntity> E named(E entity, String code) {
        entity.setCode(code);
        entity.setDescription(code);
        return entity;
    }
}
