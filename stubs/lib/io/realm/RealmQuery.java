// Stand-in for the Realm Java API (in memory): a query over one model class. Fields are read by
// reflection; a field name the class lacks fails at once, as in Realm.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    private final Store store;
    private final Class<E> clazz;
    private final List<Predicate<E>> conditions = new ArrayList<>();

    RealmQuery(Store store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return match(fieldName, value, true);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return match(fieldName, value, true);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return match(fieldName, value, true);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return match(fieldName, value, false);
    }

    public RealmResults<E> findAll() {
        return findAllSorted(null, Sort.ASCENDING);
    }

    /** Nulls sort first in ascending order. */
    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        List<Predicate<E>> frozen = new ArrayList<>(conditions);
        Comparator<E> order = null;
        if (fieldName != null) {
            Field field = field(fieldName);
            Comparator<E> ascending = Comparator.comparing(row -> comparable(field, row), Comparator.nullsFirst(Comparator.naturalOrder()));
            order = sortOrder == Sort.DESCENDING ? ascending.reversed() : ascending;
        }
        Comparator<E> sort = order;
        return new RealmResults<>(store, () -> {
            List<E> result = new ArrayList<>();
            for (RealmObject row : store.rows(clazz)) {
                E candidate = clazz.cast(row);
                if (frozen.stream().allMatch(c -> c.test(candidate))) result.add(candidate);
            }
            if (sort != null) result.sort(sort);
            return result;
        });
    }

    /** Null when nothing matches. */
    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    private RealmQuery<E> match(String fieldName, Object value, boolean equal) {
        Field field = field(fieldName);
        // A value whose type differs from the field's never matches here, so a String against an
        // int field finds nothing; Realm throws an IllegalArgumentException for a type mismatch.
        conditions.add(row -> same(read(field, row), value) == equal);
        return this;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return ((Number) a).longValue() == ((Number) b).longValue();
        return Objects.equals(a, b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparable<Object> comparable(Field field, Object row) {
        return (Comparable) read(field, row);
    }

    private static Object read(Field field, Object row) {
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private Field field(String fieldName) {
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' does not exist.");
    }
}
