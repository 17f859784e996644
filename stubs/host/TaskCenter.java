// Example, in the place of the host platform's task center: saves a task and its extension
// parameters into the host stand-in, creates the EAS task facade and calls its jobs against the
// running EAS stand-in, printing what came back.
package host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.task.eas.EasTaskFacadeImpl;

public class TaskCenter {

    public static void main(String[] args) throws Exception {
        DynamicObject task = new DynamicObject("task_task");
        task.set("id", 1001L);
        task.set("billid", "EAS-BILL-1");
        task.set("assignid", "ASSIGN-1");
        BusinessDataServiceHelper.save(task);
        DynamicObject extParam = new DynamicObject("task_ext_param");
        extParam.set("id", 1L);
        extParam.set("taskid", 1001L);
        extParam.set("extparam_tag", "{\"url\":\"/easweb/bill.jsp?billId=\"}");
        BusinessDataServiceHelper.save(extParam);

        EasTaskFacadeImpl facade = new EasTaskFacadeImpl();
        System.out.println("view URL: " + facade.getEmbedViewUrl("EAS-BILL-1", "1001", false));
        System.out.println("approved: " + facade.approve(1001L, "handler-1", true, "同意", null, 0, null, false, null));
        System.out.println("opinions: " + facade.getApprovalOpinion("EAS-BILL-1", "proc-1", 1001L));
    }
}
