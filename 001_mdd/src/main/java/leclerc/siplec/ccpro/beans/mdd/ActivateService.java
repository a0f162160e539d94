package leclerc.siplec.ccpro.beans.mdd;

import jakarta.ejb.Stateless;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import leclerc.siplec.ccpro.utils.scripts.HandlingResult;

import org.meveo.admin.exception.BusinessException;
import org.meveo.model.billing.Subscription;

/**
 * Activates products on a subscription, each given as a map with its "code" and its "date".
 */
@Stateless
public class ActivateService {

	// Looked up when called: CarteService itself injects this service.
	@Inject
	protected Instance<CarteService> carteService;

	/**
	 * Activation as CarteService.activateAbsentProducts does it; a failure is thrown as BusinessException.
	 */
	public void activateProduct(Subscription subscription, List<Map<String, Object>> products) {
		Map<String, Date> serviceCode2activationDate = new LinkedHashMap<>();
		for (Map<String, Object> product : products) {
			serviceCode2activationDate.put((String) product.get("code"), (Date) product.get("date"));
		}
		HandlingResult result = carteService.get().activateAbsentProducts(subscription, serviceCode2activationDate);
		if (result.isError()) {
			throw new BusinessException(result.error);
		}
	}
}
