package leclerc.siplec.ccpro.beans.utils;

import jakarta.inject.Inject;
import jakarta.transaction.UserTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import leclerc.siplec.ccpro.utils.scripts.HandlingResult;
import leclerc.siplec.ccpro.utils.scripts.JobScript;

import org.meveo.admin.util.pagination.PaginationConfiguration;
import org.meveo.service.custom.CustomTableService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the beans with bean-managed transactions: execOnCT hands each row of a custom table to a
 * handler, each row in its own transaction.
 */
public abstract class TransactionManagingService {

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	@Inject
	private UserTransaction userTransaction;

	@Inject
	private CustomTableService customTableService;

	protected void execOnCT(JobScript.JobContext jobContext, String table, Map<String, Object> filter,
			BiFunction<JobScript.JobContext, Map<String, Object>, HandlingResult> rowHandler, int fetchSize) {
		execOnCT(jobContext, table, filter, rowHandler, fetchSize, context -> true);
	}

	/**
	 * Nothing is handled when setup answers false. Otherwise the rows that match the filter when the run
	 * starts are read fetchSize at a time, then each is handed once to the handler in its own
	 * transaction: an exception rolls it back and is reported KO, and the run goes on with the next row.
	 */
	protected void execOnCT(JobScript.JobContext jobContext, String table, Map<String, Object> filter,
			BiFunction<JobScript.JobContext, Map<String, Object>, HandlingResult> rowHandler, int fetchSize,
			Predicate<JobScript.JobContext> setup) {
		if (!setup.test(jobContext)) {
			return;
		}
		List<Map<String, Object>> rows = new ArrayList<>();
		List<Map<String, Object>> page;
		do {
			page = customTableService.list(table, new PaginationConfiguration(rows.size(), fetchSize, filter));
			rows.addAll(page);
		} while (page.size() == fetchSize);

		for (Map<String, Object> row : rows) {
			try {
				userTransaction.begin();
				HandlingResult result = rowHandler.apply(jobContext, row);
				userTransaction.commit();
				if (result.isError()) {
					jobContext.reportKO(result.error);
				} else {
					jobContext.reportOK();
				}
			} catch (Exception e) {
				log.error("Erreur sur la ligne {} de {} : {}", row.get("id"), table, e.getMessage(), e);
				try {
					userTransaction.rollback();
				} catch (Exception re) {
					log.error("Rollback impossible : {}", re.getMessage());
				}
				jobContext.reportKO("ligne " + row.get("id") + " : " + e.getMessage());
			}
		}
	}
}
