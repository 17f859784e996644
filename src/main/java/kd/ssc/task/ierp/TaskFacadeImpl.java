/*
 * Shared base of the task facades for external systems. Subclasses supply getErpNumber and use
 * getBillReturnJson for the JSON that is written back to the bill.
 */
package kd.ssc.task.ierp;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.ssc.task.face.TaskFacade;

/**
 * Base of the task facades of the external systems.
 */
public abstract class TaskFacadeImpl implements TaskFacade {

    protected abstract String getErpNumber();

    /**
     * 组装回写单据的json：单据id、是否通过，以及单据实体自身的值
     */
    protected String getBillReturnJson(DynamicObject bizData, String billId, boolean isPass) {
        // Insertion order fixes the key order, for example
        // {"billId":"B31","isPass":true,"bizData":{...}}.
        Map<String, Object> billMap = new LinkedHashMap<>(4);
        billMap.put("billId", billId);
        billMap.put("isPass", isPass);
        // A null bizData leaves the key out instead of writing null.
        if (bizData != null) {
            billMap.put("bizData", bizData);
        }
        return SerializationUtils.toJsonString(billMap);
    }
}
