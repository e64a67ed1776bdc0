// Stand-in for the host platform: a row filter (=, in, like; joined with and).
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String field;
    private final String op;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String field, String op, Object value) {
        this.field = field;
        this.op = op.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter and(String field, String op, Object value) {
        return and(new QFilter(field, op, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the row passes this filter and every filter joined to it; values compare as text. */
    public boolean matches(DynamicObject row) {
        String actual = text(row.get(field));
        boolean ok = switch (op) {
            case "=" -> Objects.equals(actual, text(value));
            case "in" -> values().stream().anyMatch(v -> Objects.equals(actual, text(v)));
            case "like" -> actual != null && like(actual);
            // Operators other than =, in and like throw here, while the platform's QFilter also
            // takes others such as > or is null.
            default -> throw new IllegalArgumentException("Unsupported operator: " + op);
        };
        return ok && ands.stream().allMatch(f -> f.matches(row));
    }

    private List<Object> values() {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection<?> c) {
            list.addAll(c);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    /**
     * Only % is a wildcard here, and an underscore matches itself, unlike SQL LIKE, where an
     * underscore stands for any one character.
     */
    private boolean like(String actual) {
        String re = Arrays.stream(String.valueOf(value).split("%", -1))
                .map(Pattern::quote).collect(Collectors.joining(".*"));
        return Pattern.compile(re, Pattern.DOTALL).matcher(actual).matches();
    }

    private static String text(Object v) {
        if (v instanceof Boolean b) {
            return b ? "1" : "0";
        }
        if (v instanceof DynamicObject d) {
            return text(d.getPkValue());
        }
        return v == null ? null : v.toString();
    }
}
