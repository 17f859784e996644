/*
 * Declares what a task center asks of an external system's task: embedded view and workflow URLs,
 * approval, other job actions, attachment reads and sync, and reassigning a performer. Job ids
 * differ in type by method: long for approve and embedApprove, BigInteger for the other job
 * actions, and Long for updateAssignmentPerformer. Callers convert the id to match each method.
 */
package kd.ssc.task.face;

import java.math.BigInteger;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * The operations a task center calls on an external system's tasks.
 */
public interface TaskFacade {

    String getEmbedViewUrl(String billID, String taskID, boolean isHis);

    /**
     * Same parameters as embedApprove; only the declared exception differs, since this one may
     * throw any Exception.
     */
    boolean approve(long jobID, String handlerID, boolean isPass, String messages, DynamicObject bizData,
                    int decision, String decisionValue, boolean isTaskAdministor, IFormView subView) throws Exception;

    boolean workDone(String action, BigInteger jobID, String handlerID);

    boolean flowBack(BigInteger jobID, String handlerID, String messages, int jobPriorityID, int flowBackStgID);

    boolean discard(BigInteger jobID, String handlerID, String messages);

    boolean pause(BigInteger jobID, String handlerID, String msgTitle, String messages);

    /**
     * The keys of the returned raw Map are set by each implementation.
     */
    Map getAttachment(Map<String, Object> paramMap);

    void synAttachmentToExternal(String action, long attachmentID, String externalBillID, Map<String, Object> syscParam);

    void updateAssignmentPerformer(Long jobid, String assignId, long userID) throws Exception;

    boolean embedApprove(long jobID, String handlerID, boolean isPass, String messages, DynamicObject bizData,
                         int decision, String decisionValue, boolean isTaskAdministor, IFormView subView)
            throws java.rmi.RemoteException;

    String getEmbedWFUrl(Long taskID, boolean isHis);
}
