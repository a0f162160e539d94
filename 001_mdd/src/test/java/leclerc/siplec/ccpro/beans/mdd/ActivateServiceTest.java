/*
 * Checks ActivateService on reference data where PROD_DOUBLE exists both as a service template and
 * as a product, and PROD_SEUL only as a product. The first call activates both codes at the
 * current time. The second asks for PROD_SEUL at the epoch and must fail with a BusinessException
 * carrying the activation's error message.
 */
package leclerc.siplec.ccpro.beans.mdd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.meveo.admin.exception.BusinessException;
import org.meveo.model.billing.ServiceInstance;
import org.meveo.model.billing.Subscription;
import org.meveo.service.billing.impl.SubscriptionService;

class ActivateServiceTest extends CarteTestSupport {

	@Override
	protected String reference() {
		// PROD_DOUBLE is listed under both serviceTemplates and products, so the asserts can see
		// which of the two the activation uses: the service template, with no product version.
		return "{ \"serviceTemplates\": { \"PROD_DOUBLE\": [] }, \"products\": { \"PROD_DOUBLE\": \"01/01/2020\", \"PROD_SEUL\": \"01/01/2026\" } }";
	}

	@Test
	void serviceTemplateComesBeforeTheProductVersionPublishedAtTheDate() {
		Subscription sub = new Subscription();
		sub.setCode("SUB");
		bean(SubscriptionService.class).create(sub);
		ActivateService activateService = bean(ActivateService.class);
		Date date = new Date();

		activateService.activateProduct(sub, List.of(Map.of("code", "PROD_DOUBLE", "date", date), Map.of("code", "PROD_SEUL", "date", date)));
		// new Date(0) is the epoch, earlier than the PROD_SEUL date in reference(), and the
		// message checked below is the one this call must throw.
		BusinessException error = assertThrows(BusinessException.class,
				() -> activateService.activateProduct(sub, List.of(Map.of("code", "PROD_SEUL", "date", new Date(0)))));

		ServiceInstance fromTemplate = products(sub, "PROD_DOUBLE").get(0);
		ServiceInstance fromProduct = products(sub, "PROD_SEUL").get(0);
		assertNotNull(fromTemplate.getServiceTemplate());
		assertNull(fromTemplate.getProductVersion());
		assertEquals("PROD_SEUL", fromProduct.getProductVersion().getProduct().getCode());
		assertEquals(date, fromProduct.getSubscriptionDate());
		assertEquals("No service template or valid product version found for code: PROD_SEUL", error.getMessage());
	}
}
