// Stand-in of the host platform: asks the in-memory rows whether a primary key is there.
package kd.bos.servicehelper;

public class QueryServiceHelper {

    public static boolean exists(String entityName, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName) != null;
    }
}
