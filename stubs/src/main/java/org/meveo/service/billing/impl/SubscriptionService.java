// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.service.billing.impl;

import java.lang.reflect.Proxy;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jakarta.inject.Singleton;
import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;

import org.meveo.model.billing.Subscription;
import org.meveo.service.base.PersistenceService;

@Singleton
public class SubscriptionService extends PersistenceService<Subscription> {

    private static final String CONDITION = "varcharFromJson\\(r\\.cfValues,\\s*(\\w+)\\)\\s*=\\s*:(\\w+)";
    private static final Pattern CONDITION_PATTERN = Pattern.compile(CONDITION);
    /** The one query shape answered: custom field equalities joined by "and", latest subscription first. */
    private static final Pattern QUERY_PATTERN = Pattern.compile("\\s*select r from Subscription r where " + CONDITION
            + "(\\s+and\\s+" + CONDITION + ")*\\s+order by r\\.subscriptionDate desc\\s*");

    /** An entity manager that answers only the query shape above, from the stored subscriptions. */
    public EntityManager getEntityManager() {
        // Each call makes a new proxy that answers only createQuery with two arguments and a
        // matching query text; every other call throws UnsupportedOperationException, unlike the
        // platform's full JPA entity manager.
        return (EntityManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { EntityManager.class }, (proxy, method, args) -> {
            if (method.getName().equals("createQuery") && args.length == 2 && QUERY_PATTERN.matcher((String) args[0]).matches()) {
                return createQuery((String) args[0]);
            }
            throw new UnsupportedOperationException("stand-in: not supported: " + method.getName() + (args == null ? "" : " " + args[0]));
        });
    }

    private TypedQuery<?> createQuery(String query) {
        Map<String, String> parameterToCode = new LinkedHashMap<>();
        Matcher condition = CONDITION_PATTERN.matcher(query);
        while (condition.find()) {
            parameterToCode.put(condition.group(2), condition.group(1));
        }
        Map<String, Object> parameters = new HashMap<>();
        return (TypedQuery<?>) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { TypedQuery.class }, (proxy, method, args) -> {
            if (method.getName().equals("setParameter") && args.length == 2 && args[0] instanceof String) {
                parameters.put((String) args[0], args[1]);
                return proxy;
            }
            if (method.getName().equals("getResultList")) {
                // Values match by their toString text against String.valueOf of the bound
                // parameter, so an unset parameter compares as "null"; subscriptions with no date
                // sort last.
                return list().stream()
                        .filter(s -> parameterToCode.entrySet().stream().allMatch(p -> s.getCfValue(p.getValue()) != null
                                && s.getCfValue(p.getValue()).toString().equals(String.valueOf(parameters.get(p.getKey())))))
                        .sorted(Comparator.comparing(Subscription::getSubscriptionDate, Comparator.nullsLast(Comparator.reverseOrder())))
                        .collect(Collectors.toList());
            }
            throw new UnsupportedOperationException("stand-in: not supported: " + method.getName());
        });
    }
}
