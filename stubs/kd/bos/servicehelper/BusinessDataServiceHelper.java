// Stand-in of the host platform: entity rows held in memory, keyed by their "id" value.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private static final Map<String, Map<String, DynamicObject>> ROWS = new LinkedHashMap<>();

    public static void save(DynamicObject row) {
        ROWS.computeIfAbsent(row.getEntityName(), name -> new LinkedHashMap<>()).put(row.getString("id"), row);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return ROWS.getOrDefault(entityName, Map.of()).get(String.valueOf(pk));
    }

    /**
     * selectProperties is ignored in this stub and whole rows come back, unlike the platform,
     * which loads only the listed fields.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return ROWS.getOrDefault(entityName, Map.of()).values().stream()
                .filter(row -> Arrays.stream(filters).allMatch(filter -> filter.test(row)))
                .toArray(DynamicObject[]::new);
    }
}
