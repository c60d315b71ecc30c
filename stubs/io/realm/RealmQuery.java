/*
 * Stand-in for io.realm.RealmQuery (realm-java 0.87.x, not loadable here): the conditions the app
 * uses, on a class's stored objects, a RealmList or RealmResults. Conditions are joined by AND;
 * or() starts another group, as Realm's query does: (a AND b) OR c.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Supplier<List<E>> source;
    private final List<List<Predicate<E>>> groups = new ArrayList<>();

    RealmQuery(Realm realm, Supplier<List<E>> source) {
        this.realm = realm;
        this.source = source;
        groups.add(new ArrayList<>());
    }

    private RealmQuery<E> add(Predicate<E> condition) {
        groups.get(groups.size() - 1).add(condition);
        return this;
    }

    private static boolean same(Object value, Object wanted) {
        // Boxed numbers of any type match by value here, so an Integer condition matches a long
        // field. Realm's typed overloads reject a field of another type with
        // IllegalArgumentException.
        if (value instanceof Number && wanted instanceof Number) {
            return ((Number) value).doubleValue() == ((Number) wanted).doubleValue();
        }
        return Objects.equals(value, wanted);
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        // An unknown field name fails here only when the query is evaluated, through Realm.get.
        // Realm throws IllegalArgumentException as soon as the condition is added.
        return add(object -> same(Realm.get(object, fieldName), value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Object value) {
        return add(object -> !same(Realm.get(object, fieldName), value));
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return add(object -> {
            String text = (String) Realm.get(object, fieldName);
            if (text == null) {
                return false;
            }
            // Here the insensitive match lower-cases any character, while Realm folds case only
            // for Latin-1 characters.
            return casing == Case.INSENSITIVE
                    ? text.toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))
                    : text.contains(value);
        });
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return add(object -> Realm.get(object, fieldName) != null);
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<>());
        return this;
    }

    /** The matching objects in the source's order, read anew on each call. */
    List<E> evaluate() {
        List<E> rows = new ArrayList<>();
        for (E object : new ArrayList<>(source.get())) {
            for (List<Predicate<E>> group : groups) {
                if (group.stream().allMatch(condition -> condition.test(object))) {
                    rows.add(object);
                    break;
                }
            }
        }
        return rows;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, this, null);
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return new RealmResults<>(realm, this, order(fieldName, sortOrder));
    }

    public RealmResults<E> findAllSorted(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return new RealmResults<>(realm, this, RealmQuery.<E>order(fieldName1, sortOrder1).thenComparing(order(fieldName2, sortOrder2)));
    }

    public E findFirst() {
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Null when nothing matches. */
    public Number max(String fieldName) {
        Number max = null;
        for (E object : evaluate()) {
            Number value = (Number) Realm.get(object, fieldName);
            if (value != null && (max == null || value.doubleValue() > max.doubleValue())) {
                max = value;
            }
        }
        return max;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <E> Comparator<E> order(String fieldName, Sort sortOrder) {
        Comparator<E> order = Comparator.comparing(object -> (Comparable) Realm.get(object, fieldName),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        return sortOrder == Sort.DESCENDING ? order.reversed() : order;
    }
}
