// Stand-in of the host platform: a filter on one property; only "=" is known, values compared as text.
package kd.bos.orm.query;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.value = value;
    }

    public boolean test(DynamicObject row) {
        return Objects.equals(row.getString(property), value == null ? null : value.toString());
    }
}
