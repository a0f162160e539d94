// Stand-in host (not this project): the start. Boots the container (Weld SE playing the application
// server), loads each data file in turn into the stand-in of the billing platform's API, runs one card job
// on the rows that this file added, and prints the job report, the rows and the subscriptions.
package host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import leclerc.siplec.ccpro.beans.mdd.CarteHandlerService;
import leclerc.siplec.ccpro.beans.mdd.CarteService;
import leclerc.siplec.ccpro.beans.mdd.CreateUpdateCarteService;
import leclerc.siplec.ccpro.utils.scripts.HandlingResult;
import leclerc.siplec.ccpro.utils.scripts.JobScript;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.meveo.admin.util.pagination.PaginationConfiguration;
import org.meveo.model.billing.OneShotChargeInstance;
import org.meveo.model.billing.ServiceInstance;
import org.meveo.model.billing.Subscription;
import org.meveo.service.billing.impl.OneShotChargeInstanceService;
import org.meveo.service.billing.impl.SubscriptionService;
import org.meveo.service.custom.CustomTableService;

public class Start {

    private static final List<String> JOBS = List.of("CarteService", "CreateUpdateCarteService", "traiterAndSaveEntry", "traiterEntryCreateNonFacturable");

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || !JOBS.contains(args[0])) {
            System.err.println("usage: Start " + String.join("|", JOBS) + " DATA_FILE.json...");
            System.exit(2);
        }
        try (WeldContainer container = new Weld().initialize()) {
            for (int i = 1; i < args.length; i++) {
                System.out.println("===== " + args[i] + " : " + args[0]);
                List<Long> rowIds = container.select(DataLoader.class).get().load(Files.readString(Path.of(args[i])));
                run(container, args[0], rowIds);
                printSubscriptions(container);
            }
        }
    }

    private static void run(WeldContainer container, String job, List<Long> rowIds) {
        JobScript.JobContext context = new JobScript.JobContext();
        CustomTableService table = container.select(CustomTableService.class).get();
        StringBuilder results = new StringBuilder();
        if (job.equals("CarteService")) {
            container.select(CarteService.class).get().createUpdateCarte(context);
        } else if (job.equals("CreateUpdateCarteService")) {
            container.select(CreateUpdateCarteService.class).get().createUpdateCarte(context);
        } else {
            CarteHandlerService handler = container.select(CarteHandlerService.class).get();
            for (Long id : rowIds) {
                Map<String, Object> row = row(table, id);
                HandlingResult result;
                try {
                    result = job.equals("traiterAndSaveEntry") ? handler.traiterAndSaveEntry(context, row) : handler.traiterEntryCreateNonFacturable(row);
                } catch (RuntimeException e) {
                    result = HandlingResult.error(e.toString());
                }
                if (result.isError()) {
                    context.reportKO(result.error);
                } else {
                    context.reportOK();
                }
                results.append(String.format("  row %d %s: %s %s %s%n", id, row.get("cf_id_contrat_carte"), result.type, show(result.code), show(result.error)));
            }
        }
        System.out.println("Report: OK " + context.getNbOK() + ", KO " + context.getErrors().size());
        context.getErrors().forEach(error -> System.out.println("  KO: " + error));
        System.out.println("Rows:");
        if (results.length() > 0) {
            System.out.print(results);
        } else {
            for (Long id : rowIds) {
                Map<String, Object> row = row(table, id);
                System.out.printf("  row %d %s: %s %s %s%n", id, row.get("cf_id_contrat_carte"), row.get("cf_statut"),
                        show(row.get("cf_code_erreur")), show(row.get("cf_message_erreur")));
            }
        }
    }

    private static Map<String, Object> row(CustomTableService table, Long id) {
        return table.list(DataLoader.TABLE, new PaginationConfiguration(Map.of("id", id))).get(0);
    }

    private static void printSubscriptions(WeldContainer container) {
        List<OneShotChargeInstance> oneShots = container.select(OneShotChargeInstanceService.class).get().list();
        System.out.println("Subscriptions:");
        for (Subscription sub : container.select(SubscriptionService.class).get().list()) {
            System.out.printf("  %s offer=%s date=%s%n", sub.getCode(), sub.getOffer() == null ? "-" : sub.getOffer().getCode(), show(sub.getSubscriptionDate()));
            sub.getCfValues().getValuesByCode().forEach((code, values) -> System.out.println("    " + code + " = " + values.stream()
                    .map(v -> v.getPeriod() == null ? show(v.getValue())
                            : "[" + show(v.getPeriod().getFrom()) + " .. " + show(v.getPeriod().getTo()) + ") p" + v.getPriority() + " " + show(v.getValue()))
                    .collect(Collectors.joining(" | "))));
            for (ServiceInstance si : sub.getServiceInstances()) {
                System.out.printf("    service %s %s subscribed=%s rateUntil=%s terminated=%s %s%n", si.getCode(), si.getStatus(), show(si.getSubscriptionDate()),
                        show(si.getRateUntilDate()), show(si.getTerminationDate()),
                        si.getSubscriptionTerminationReason() == null ? "" : si.getSubscriptionTerminationReason().getCode());
                si.getRecurringChargeInstances().forEach(c -> System.out.printf("      charge %s next=%s%n", c.getCode(), show(c.getNextChargeDate())));
            }
            oneShots.stream().filter(c -> c.getSubscription() == sub)
                    .forEach(c -> System.out.printf("    one-shot %s on %s%n", c.getCode(), show(c.getChargeDate())));
        }
    }

    private static String show(Object value) {
        return value == null ? "-" : value instanceof Date ? new SimpleDateFormat("dd/MM/yyyy").format((Date) value) : value.toString();
    }
}
