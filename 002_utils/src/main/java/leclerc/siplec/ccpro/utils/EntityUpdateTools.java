package leclerc.siplec.ccpro.utils;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.meveo.model.DatePeriod;
import org.meveo.model.billing.Subscription;
import org.meveo.model.crm.custom.CustomFieldValue;

public class EntityUpdateTools {

	/**
	 * Ajoute au champ versionné une période de from à to (null : ouverte), avec la priorité suivante,
	 * seulement si la valeur en vigueur à from est différente.
	 */
	public static void addValueIFRequired(Subscription entity, String cfCode, Object value, Date from, Date to) {
		if (Objects.equals(entity.getCfValue(cfCode, from), value)) {
			return;
		}
		List<CustomFieldValue> values = entity.getCfValues().getValuesByCode().getOrDefault(cfCode, List.of());
		int priority = values.stream().mapToInt(v -> v.getPriority() == null ? 0 : v.getPriority()).max().orElse(-1) + 1;
		entity.setCfValue(cfCode, new DatePeriod(from, to), priority, value);
	}
}
