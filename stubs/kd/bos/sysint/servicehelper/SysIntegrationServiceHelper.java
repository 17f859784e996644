// Stand-in of the host platform: maps a local id to an external system's record through saved
// rows of entity sysint_extdata (fields sysid, entity, localid, extid).
package kd.bos.sysint.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SysIntegrationServiceHelper {

    public static Map<String, String> getExternalData(Long sysId, String entityName, String localId,
                                                      String externalNumber, Map<String, Object> params) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("sysint_extdata", "extid", new QFilter[] {
                new QFilter("sysid", "=", sysId), new QFilter("entity", "=", entityName),
                new QFilter("localid", "=", localId)});
        return rows.length == 0 ? null : Map.of("id", rows[0].getString("extid"));
    }
}
