/*
 * Tests execOnCT through CarteService. The method is protected and this test shares its package,
 * so it can call it directly. reference() loads only customer C1, and with that data
 * createUpdateCarte handles no row. The other tests call execOnCT with handlers that throw or
 * return errors, to check rollback, per-row reporting and paging.
 */
package leclerc.siplec.ccpro.beans.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.HostUserTransaction;

import jakarta.transaction.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import leclerc.siplec.ccpro.beans.mdd.CarteService;
import leclerc.siplec.ccpro.beans.mdd.CarteTestSupport;
import leclerc.siplec.ccpro.utils.scripts.HandlingResult;
import leclerc.siplec.ccpro.utils.scripts.JobScript;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class TransactionManagingServiceTest extends CarteTestSupport {

	@Override
	protected String reference() {
		return "{ \"customers\": { \"C1\": \"PRO\" } }";
	}

	/**
	 * Row ids in the order the handler received them. JUnit makes a new test instance per test, so
	 * each test starts with an empty list.
	 */
	private final List<Object> handled = new ArrayList<>();

	@Test
	void falseSetupHandlesNoRow() throws Exception {
		Long id = addRow(carte("41", "CCPRO", null));
		JobScript.JobContext context = new JobScript.JobContext();

		bean(CarteService.class).createUpdateCarte(context);

		assertEquals("A_TRAITER", row(id).get("cf_statut"));
		assertEquals(0, context.getNbOK());
		// No row is handled, yet two errors are reported.
		assertEquals(2, context.getErrors().size());
	}

	/** Hands three A_TRAITER rows to the handler, which records each row id before answering. */
	private JobScript.JobContext runOnThreeRows(Function<Map<String, Object>, HandlingResult> handler, int fetchSize) throws Exception {
		for (int i = 0; i < 3; i++) {
			// The cards get concaId 40, 41 and 42; in the fresh container their row ids are 1, 2
			// and 3, as the asserts expect.
			addRow(carte("4" + i, "CCPRO", null));
		}
		JobScript.JobContext context = new JobScript.JobContext();
		bean(CarteService.class).execOnCT(context, TABLE, Map.of("cf_statut", "A_TRAITER"), (c, row) -> {
			handled.add(row.get("id"));
			return handler.apply(row);
		}, fetchSize);
		return context;
	}

	@Test
	void exceptionRollsBackAndTheNextRowsStillRun() throws Exception {
		JobScript.JobContext context = runOnThreeRows(row -> {
			// handled already holds the current id, so only the second row returns SUCCESS and the
			// first and third throw.
			if (handled.size() != 2) {
				throw new IllegalStateException("panne " + row.get("id"));
			}
			return HandlingResult.SUCCESS;
		}, 10);

		assertEquals(List.of(1L, 2L, 3L), handled);
		assertEquals(1, context.getNbOK());
		assertEquals(List.of("ligne 1 : panne 1", "ligne 3 : panne 3"), context.getErrors());
		// The last transaction, the third row's, was rolled back after its exception.
		assertEquals(Status.STATUS_ROLLEDBACK, bean(HostUserTransaction.class).getStatus());
	}

	@Test
	@Timeout(20)
	void rowsLeftUnchangedAreHandledOnceAcrossPages() throws Exception {
		// With a fetch size of 2, the rows come as one full page of 2 and then a page of 1, which
		// ends the read. The rows stay A_TRAITER, and each must still be handled exactly once; the
		// timeout stops a run that keeps reading.
		JobScript.JobContext context = runOnThreeRows(row -> HandlingResult.error("refus " + row.get("id")), 2);

		assertEquals(List.of(1L, 2L, 3L), handled);
		assertEquals(List.of("refus 1", "refus 2", "refus 3"), context.getErrors());
		// An error returned by the handler is reported after a commit; it does not roll the
		// transaction back.
		assertEquals(Status.STATUS_COMMITTED, bean(HostUserTransaction.class).getStatus());
	}
}
