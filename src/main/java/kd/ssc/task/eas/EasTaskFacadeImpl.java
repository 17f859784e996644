/*
 * Connects shared-service tasks to an external EAS system through its web services. The approval,
 * opinion, attachment and performer methods each log in with EASConfig.loginEAS to get a session
 * id. They then call a named remote method through the EasWebServiceClient singleton, at a URL
 * built from the configured IP and port. A missing login context or an empty session id raises a
 * login-failure exception. The URL helpers read only local records (extension parameters or the
 * task's bill id) and return an empty string when nothing is found. Four workflow operations
 * return false without any remote call.
 */
package kd.ssc.task.eas;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.sysint.servicehelper.SysIntegrationServiceHelper;
import kd.ssc.exception.TaskKDExcetptionUtil;
import kd.ssc.task.eas.axis.EASLoginProxyServiceStub;
import kd.ssc.task.face.TaskFacade;
import kd.ssc.task.formplugin.util.ViewFlowchartUtil;
import kd.ssc.task.ierp.TaskFacadeImpl;
import kd.ssc.task.image.SscImageServiceUtil;
import kd.ssc.task.util.AttachmentUtils;

public class EasTaskFacadeImpl extends TaskFacadeImpl implements TaskFacade {

    private static final Log log = LogFactory.getLog(EasTaskFacadeImpl.class);

    /**
     * Fixed scheme prefix that is joined with the configured IP, a colon, the port and a service
     * path to form every endpoint URL in this class.
     */
    private static final String HTTP = "http://";


    /**
     * Returns "" for an empty task id or when no extension-parameter row exists, and otherwise the
     * wrapped URL from buildEmbedUrl. A quality-sampling task does not use its own id. The lookup
     * is moved to its sourcetaskid in the history entity, whatever isHis the caller passed.
     */
    @Override
    public String getEmbedViewUrl(String billID, String taskID, boolean isHis) {
        if(StringUtils.isEmpty(taskID)){
            return "";
        }
        String auditTaskId = taskID;
        // Only an id present in task_task is checked for a quality link. An id found only in
        // history keeps the caller's own isHis and task id.
        if (QueryServiceHelper.exists("task_task", taskID)) {
            DynamicObject disTask = BusinessDataServiceHelper.loadSingle(taskID, "task_task");
            //分布式质量单关联任务的判断
            boolean isQuality = disTask.getLong("qualitysamplelibrary.id") > 0;
            if (isQuality) {
                auditTaskId = disTask.getString("sourcetaskid");
                isHis = true;
            }
        }
        // getExtParamByTKID parses the id with Long.valueOf, so a non-numeric or null id
        // (including a missing sourcetaskid) throws NumberFormatException here instead of
        // returning "".
        DynamicObject extParam = getExtParamByTKID(auditTaskId,isHis);
        if(extParam == null){
            return "";
        }
        return buildEmbedUrl(billID,extParam);
    }


    /**
     * 构造内嵌URL
     * @param billID
     * @param extParam
     * @return
     */
    private String buildEmbedUrl(String billID, DynamicObject extParam) {
        // Reads the JSON in extparam_tag, takes its "url" entry and appends the bill id and
        // "&debug=true" with no separator. The stored url must therefore end just before the bill
        // id value: "...?billId=" plus "123" gives "...?billId=123&debug=true". A map with no url
        // entry yields a string starting with "null".
        String extParamStr = extParam.getString("extparam_tag");
        Map<String, Object> extParamMap = (Map<String, Object>) SerializationUtils.fromJsonString(extParamStr, LinkedHashMap.class);
        Object url = extParamMap.get("url");
        String redirectUrl  = url + billID + "&debug=true";

        // The whole URL is form-encoded with the one-argument URLEncoder overload, which uses the
        // platform default charset, so it can travel as one parameter value. casEasUrl then wraps
        // it, with null passed as its first argument.
        redirectUrl = URLEncoder.encode(redirectUrl);
        return ViewFlowchartUtil.casEasUrl(null,redirectUrl);
    }

    /**
     * 根据任务主键获取扩展参数
     * @param taskID
     * @return
     */
    private DynamicObject getExtParamByTKID(String taskID,boolean isHis){
        // Active tasks keep their parameters in task_ext_param and finished ones in
        // taskhis_ext_param; isHis chooses which entity to load.
        String extParamEntityName = "task_ext_param";
        if(isHis){
            extParamEntityName = "taskhis_ext_param";
        }
        QFilter extParamFilter = new QFilter("taskid", "=", Long.valueOf(taskID));
        DynamicObject[] extParamArrays = BusinessDataServiceHelper.load(extParamEntityName,"extparam_tag,isstoredindb", new QFilter[]{extParamFilter});
        // No match returns null, which getEmbedViewUrl turns into "". When several rows match,
        // only the first in load order is used.
        if(extParamArrays.length < 1){
            return null;
        }
        return extParamArrays[0];
    }

    @Override
    protected String getErpNumber() {
        // Overrides the base class hook with the fixed value "eas".
        return "eas";
    }

    /**
     * Sends an approval result to EAS through dealTaskResult. The five arguments are the job JSON,
     * a JSON object holding the handler id, the pass flag, the messages and the bill return data
     * from the inherited getBillReturnJson. The task is loaded and the job JSON built before
     * login. A failed login therefore throws without making any remote call. True is returned once
     * the call completes, and exceptions from it reach the caller.
     */
    @Override
    public boolean approve(long jobID, String handlerID, boolean isPass, String messages, DynamicObject bizData,
                           int decision, String decisionValue,  boolean isTaskAdministor, IFormView subView)
            throws Exception {

        // bizData中放的是单据实体。 超级管理员处理时，传3qCfndVyQ7ylvLQ3zTWgmxO33n8=
        if (isTaskAdministor) {
            handlerID = "3qCfndVyQ7ylvLQ3zTWgmxO33n8=";
        }

        // The task supplies assignid and multistate to the job JSON and billid to the bill return
        // data.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(jobID, "task_task");

        String jobJson = getJobParamJson(task, handlerID, messages, isPass, decision);

        EASConfig eas = EASConfig.getConfig();

        // A fresh login is made on each call. A null context means the login failed.
        EASLoginProxyServiceStub.WSContext svcCtx = EASConfig.loginEAS(eas);
        if (svcCtx == null) {
            log.error("登录 eas失败");
            throw TaskKDExcetptionUtil.createKDException("fi.ssc.LoginEasWsNextEception",
                    ResManager.loadKDString("登录EAS系统失败。", "EasTaskFacadeImpl_0", "ssc-task-ext",
                            new Object[0]),
                    new Object[] {new Object()});
        }

        String sessionId = svcCtx.getSessionId();

        // A context whose session id is null or empty counts as a failed login too. It falls
        // through to the same exception thrown after this block.
        if (sessionId != null && StringUtils.isNotEmpty(sessionId)) {

            // 获取需要回写EAS数据的参数
            String bizDataJson = getBillReturnJson(bizData, task.getString("billid"), isPass);

            String methodName = "dealTaskResult";
            // The handler id is joined into the second argument by concatenation. That argument is
            // valid JSON only while the id contains no quote or backslash.
            Object[] params = {jobJson, "{\"id\":\"" + handlerID + "\"}", isPass, messages, bizDataJson};
            log.info("EASTaskApproveParam-jobJson:" + jobJson);
            log.info("EASTaskApproveParam-handlerID:" + handlerID);
            log.info("EASTaskApproveParam-isPass:" + isPass);
            log.info("EASTaskApproveParam-messages:" + messages);
            log.info("EASTaskApproveParam-bizDataJson:" + bizDataJson);

            // Runs before the remote call. embedApprove makes its call without this step.
            SscImageServiceUtil.NextToEAS();
            EasWebServiceClient call = EasWebServiceClient.getInstance();
            String namespaceURI = HTTP + eas.getIP() + ":" + eas.getPort()
                    + "/ormrpc/services/WSIntegrateBillFacade?wsdl";

            // The returned value is ignored; success means only that the call did not throw.
            call.callMethodForEasService(params, namespaceURI, methodName, sessionId);

            return true;
        }

        log.error("登录 eas失败");
        throw TaskKDExcetptionUtil.createKDException("fi.ssc.LoginEasWsNextEception",
                ResManager.loadKDString("登录EAS系统失败。", "EasTaskFacadeImpl_0", "ssc-task-ext",
                        new Object[0]),
                new Object[] {new Object()});
    }

    /**
     * workDone, flowBack, discard and pause all return false at once and leave EAS untouched.
     */
    @Override
    public boolean workDone(String action, BigInteger jobID, String handlerID) {
        return false;
    }

    @Override
    public boolean flowBack(BigInteger jobID, String handlerID, String messages, int jobPriorityID,
                            int flowBackStgID) {
        return false;
    }

    @Override
    public boolean discard(BigInteger jobID, String handlerID, String messages) {
        return false;
    }

    @Override
    public boolean pause(BigInteger jobID, String handlerID, String msgTitle, String messages) {
        return false;
    }

    /**
     * 组装json字符串，是用户操作ERP接口的第一个参数
     *
     * @param task
     * @param userId
     * @param messages
     * @param isPass
     * @param decision
     * @return
     */
    private String getJobParamJson(DynamicObject task, String userId, String messages, boolean isPass, int decision) {
        // Configuration is read again here so that solution and dataCenter come from the current
        // EASConfig.
        EASConfig eas = EASConfig.getConfig();

        Map<String, Object> inputMap = new HashMap<>(20);
        // With decision 0, handlerOpinion stays 0 and ISCALLBACK is left out. Any other decision
        // is copied into handlerOpinion, and ISCALLBACK is true only for 3. For example, decision
        // 3 gives handlerOpinion 3 with ISCALLBACK true, and decision 1 gives 1 with false.
        inputMap.put("handlerOpinion", 0);
        if (decision != 0) {
            if (decision == 3) {
                inputMap.put("ISCALLBACK", Boolean.TRUE);
            } else {
                inputMap.put("ISCALLBACK", Boolean.FALSE);
            }
            inputMap.put("handlerOpinion", decision);
        }
        // A missing assignid is sent as an empty string, not as null.
        inputMap.put("assignId", task.get("assignid") == null ? "" : task.get("assignid"));
        inputMap.put("solution", eas.getSolution());
        inputMap.put("dataCenter", eas.getDataCenter());
        inputMap.put("isPhotoCopy", Boolean.TRUE);
        inputMap.put("isNode", Boolean.FALSE);
        inputMap.put("isPass", isPass);
        inputMap.put("handlerID", userId);
        inputMap.put("opinion", messages);
        inputMap.put("jobPriority", 1);
        // level is the string "2" for a pass and "1" for a rejection.
        inputMap.put("level", isPass ? Integer.toString(2) : Integer.toString(1));
        inputMap.put("barCodeID", "");

        // Only a pass on a task whose multistate equals the String "1" sends multiStatus "2". A
        // rejection, or any other stored value including a non-string one, sends "0".
        if (isPass && "1".equals(task.get("multistate"))) {
            inputMap.put("multiStatus", "2");
        } else {
            inputMap.put("multiStatus", "0");
        }

        inputMap.put("photoCopyerID", "");

        // The map is a HashMap, so key order in the resulting JSON is not fixed.
        return SerializationUtils.toJsonString(inputMap);
    }

    public static void main(String[] args) throws RemoteException {
        new EasTaskFacadeImpl();
    }

    /**
     * 调用EAS获取审批意见查询接口得到审批意意见
     *
     * @param billid
     * @param procinstId
     * @param taskid
     * @return
     * @throws Exception
     */

    public String getApprovalOpinion(String billid, String procinstId, long taskid) throws Exception {

        // Asks EAS's getApprove for the opinions of bill billid in process instance procinstId and
        // returns its String result unchanged, which may be null. Both login failures throw a
        // plain KDException with resource key EasTaskFacadeImpl_1, not the coded exception the
        // other methods use.
        EASConfig eas = EASConfig.getConfig();

        EASLoginProxyServiceStub.WSContext svcCtx = EASConfig.loginEAS(eas);
        if (svcCtx == null) {
            throw new KDException(ResManager.loadKDString("登录EAS系统失败。", "EasTaskFacadeImpl_1",
                    "ssc-task-ext", new Object[0]));
        }
        String result = "";

        String sessionId = svcCtx.getSessionId();
        if (sessionId != null && StringUtils.isNotEmpty(sessionId)) {

            String methodName = "getApprove";
            Object[] params = {billid, procinstId};

            EasWebServiceClient call = EasWebServiceClient.getInstance();
            String namespaceURI = HTTP + eas.getIP() + ":" + eas.getPort()
                    + "/ormrpc/services/WSIntegrateBillFacade?wsdl";

            result = (String) call.callMethodForEasService(params, namespaceURI, methodName, sessionId);
        } else {
            throw new KDException(ResManager.loadKDString("登录EAS系统失败。", "EasTaskFacadeImpl_1",
                    "ssc-task-ext", new Object[0]));
        }
        return result;
    }

    @Override
    public Map getAttachment(Map<String, Object> paramMap) {
        // paramMap must hold attachmentID; if it is missing, toString throws NullPointerException
        // before login.
        String attachmentID = paramMap.get("attachmentID").toString();
        log.info("getAttachment 开始获取附件 attachmentID : " + attachmentID);
        EASConfig eas = EASConfig.getConfig();

        EASLoginProxyServiceStub.WSContext svcCtx = EASConfig.loginEAS(eas);
        if (svcCtx == null) {
            log.error("登录 eas失败");
            throw TaskKDExcetptionUtil.createKDException("fi.ssc.LoginEasWsNextEception",
                    ResManager.loadKDString("登录EAS系统失败。", "EasTaskFacadeImpl_0", "ssc-task-ext",
                            new Object[0]),
                    new Object[] {new Object()});
        }

        String sessionId = svcCtx.getSessionId();
        // The result holds "size" only when EAS reports one, and always holds "data" when no
        // exception occurs.
        Map<String, Object> relt = new HashMap<>(2);
        if (sessionId != null && StringUtils.isNotEmpty(sessionId)) {

            try {
                String methodName = "getAttachmentSize";
                Object[] params = {attachmentID};

                log.info("开始获取附件信息");
                EasWebServiceClient call = EasWebServiceClient.getInstance();
                String namespaceURI = HTTP + eas.getIP() + ":" + eas.getPort()
                        + "/ormrpc/services/WSIntegrateBillFacade?wsdl";

                String attachMentSize = (String) call.callMethodForEasService(params, namespaceURI, methodName,
                        sessionId);
                // The size is kept as the string EAS returned, without parsing.
                if (attachMentSize != null) {
                    log.info("附件大小 size: " + attachMentSize);
                    relt.put("size", attachMentSize);
                }

                log.info("开始获取附件流");
                // The stream is not closed here; it passes to the caller inside the returned map.
                InputStream data = AttachmentUtils.getAttachment(attachmentID);
                relt.put("data", data);
                log.info("开始获取附件流结束");
            } catch (Exception e) {
                log.error("获取附件流程报错", e);
                // Any failure of either the size query or the stream fetch is wrapped, with its
                // cause, as GetAttachmentWfError.
                throw TaskKDExcetptionUtil.createKDException(e, "fi.ssc.GetAttachmentWfError",
                        ResManager.loadKDString("获取附件流程报错。", "EasTaskFacadeImpl_2", "ssc-task-ext",
                                new Object[0]),
                        new Object[] {new Object()});
            }
        } else {
            log.error("登录 eas失败");
            throw TaskKDExcetptionUtil.createKDException("fi.ssc.LoginEasWsNextEception",
                    ResManager.loadKDString("登录EAS系统失败。", "EasTaskFacadeImpl_0", "ssc-task-ext",
                            new Object[0]),
                    new Object[] {new Object()});
        }

        return relt;
    }

    @Override
    public void synAttachmentToExternal(String action, long attachmentID, String externalBillID, Map<String, Object> syscParam) {
        // Any action other than "add" or "delete" is ignored silently.
        if ("add".equals(action)) {
            AttachmentUtils.syncAddedAttachment(attachmentID, externalBillID);
        } else if ("delete".equals(action)) {
            AttachmentUtils.syncDeletedAttachment(attachmentID, externalBillID);
        }
    }

    @Override
    public void updateAssignmentPerformer(Long jobid, String assignId, long userID) throws Exception {
        // Maps the local user id to an EAS person through the integration mapping for bos_person,
        // then calls updateAssignmentPerformer on the MultiapproveOpertationWebService endpoint.
        // The arguments are the configured solution, the data center, assignId and the mapped
        // person id.
        String userIDStr = Long.toString(userID);
        Map<String, String> easUser = SysIntegrationServiceHelper.getExternalData(1L, "bos_person", userIDStr, null, null);
        // A user with no mapping fails here, before any login, with NoEasPersonMapping.
        if (easUser == null) {
            log.error("当前用户没有维护与EAS系统职员映射关系，请联系系统管理员处理 userID : " + userIDStr);
            throw TaskKDExcetptionUtil.createKDException("fi.ssc.NoEasPersonMapping",
                    ResManager.loadKDString("当前用户没有维护与EAS系统职员映射关系，请联系系统管理员处理。",
                            "EasTaskFacadeImpl_3", "ssc-task-ext", new Object[0]),
                    new Object[] {new Object()});
        }

        EASConfig eas = EASConfig.getConfig();
        EASLoginProxyServiceStub.WSContext svcCtx = EASConfig.loginEAS(eas);
        if (svcCtx == null) {
            log.error("登录EAS系统失败！");
            throw TaskKDExcetptionUtil.createKDException("fi.ssc.LoginEasError",
                    ResManager.loadKDString("登录EAS系统失败。", "EasTaskFacadeImpl_1", "ssc-task-ext",
                            new Object[0]),
                    new Object[] {new Object()});
        }

        String sessionId = svcCtx.getSessionId();
        if (sessionId != null && StringUtils.isNotEmpty(sessionId)) {
            try {
                String methodName = "updateAssignmentPerformer";
                // The mapped person's "id" entry becomes the new performer sent to EAS.
                Object[] params = {eas.getSolution(), eas.getDataCenter(), assignId, easUser.get("id")};

                EasWebServiceClient call = EasWebServiceClient.getInstance();
                String namespaceURI = HTTP + eas.getIP() + ":" + eas.getPort()
                        + "/ormrpc/services/MultiapproveOpertationWebService?wsdl";
                call.callMethodForEasService(params, namespaceURI, methodName, sessionId);
            } catch (java.rmi.RemoteException e) {
                log.error("更新EAS工作流任务处理人出错", e);
                throw TaskKDExcetptionUtil.createKDException(e, "fi.ssc.EasPersonUpdateExeption",
                        String.format(
                        ResManager.loadKDString("更新EAS工作流任务处理人出错，错误原因：%s。",
                        "EasTaskFacadeImpl_4", "ssc-task-ext", new Object[0]),
                                e.getMessage()),
                        new Object[] {new Object()});
            }
        } else {
            log.error("登录EAS系统失败！");
            throw TaskKDExcetptionUtil.createKDException("fi.ssc.LoginEasError",
                    ResManager.loadKDString("登录EAS系统失败。", "EasTaskFacadeImpl_1", "ssc-task-ext",
                            new Object[0]),
                    new Object[] {new Object()});
        }
    }

    /**
     * Follows approve step for step, with two differences. The bill-data argument is the fixed
     * JSON {"embedBill":"embedBill"} instead of data from getBillReturnJson. The step that runs
     * before the remote call in approve is not made here.
     */
    @Override
    public boolean embedApprove(long jobID, String handlerID, boolean isPass, String messages, DynamicObject bizData, int decision, String decisionValue, boolean isTaskAdministor, IFormView subView)
            throws java.rmi.RemoteException {
        // bizData中放的是单据实体。 超级管理员处理时，传3qCfndVyQ7ylvLQ3zTWgmxO33n8=
        if (isTaskAdministor) {
            handlerID = "3qCfndVyQ7ylvLQ3zTWgmxO33n8=";
        }

        DynamicObject task = BusinessDataServiceHelper.loadSingle(jobID, "task_task");

        String jobJson = getJobParamJson(task, handlerID, messages, isPass, decision);

        EASConfig eas = EASConfig.getConfig();

        EASLoginProxyServiceStub.WSContext svcCtx = EASConfig.loginEAS(eas);
        if (svcCtx == null) {
            log.error("登录 eas失败");
            throw TaskKDExcetptionUtil.createKDException("fi.ssc.LoginEasWsNextEception",
                    ResManager.loadKDString("登录EAS系统失败。", "EasTaskFacadeImpl_0", "ssc-task-ext",
                            new Object[0]),
                    new Object[] {new Object()});
        }

        String sessionId = svcCtx.getSessionId();

        if (sessionId != null && StringUtils.isNotEmpty(sessionId)) {
            // 获取需要回写EAS数据的参数
            String methodName = "dealTaskResult";
            // The single-entry map serializes to {"embedBill":"embedBill"}, sent in the fifth
            // argument slot where approve sends bill return data.
            Map<String, Object> inputMap = new HashMap<>(1);
            inputMap.put("embedBill", "embedBill");
            String bizDataJson = SerializationUtils.toJsonString(inputMap);
            Object[] params = {jobJson, "{\"id\":\"" + handlerID + "\"}", isPass, messages, bizDataJson};
            log.info("EASTaskApproveParam-jobJson:" + jobJson);
            log.info("EASTaskApproveParam-handlerID:" + handlerID);
            log.info("EASTaskApproveParam-isPass:" + isPass);
            log.info("EASTaskApproveParam-messages:" + messages);
            log.info("EASTaskApproveParam-bizDataJson:" + bizDataJson);

            EasWebServiceClient call = EasWebServiceClient.getInstance();
            String namespaceURI = HTTP + eas.getIP() + ":" + eas.getPort()
                    + "/ormrpc/services/WSIntegrateBillFacade?wsdl";

            // A failure of the remote call is logged and reaches the caller, as in approve.
            try {
                call.callMethodForEasService(params, namespaceURI, methodName, sessionId);
            } catch (Exception e) {
                log.error("embedApprov接口调用失败", e);
                throw e;
            }

            return true;
        } else {
            log.error("登录 eas失败");
            throw TaskKDExcetptionUtil.createKDException("fi.ssc.LoginEasWsNextEception",
                    ResManager.loadKDString("登录EAS系统失败。", "EasTaskFacadeImpl_0", "ssc-task-ext",
                            new Object[0]),
                    new Object[] {new Object()});
        }
    }

    @Override
    public String getEmbedWFUrl(Long taskID, boolean isHis) {
        // isHis chooses between task_task and task_taskhistory. When the load gives no record, ""
        // is returned. Otherwise the task's billid alone is handed to buildEasWFUrl.
        DynamicObject task = null;
        if (!isHis) {
            task = BusinessDataServiceHelper.loadSingle(taskID, "task_task");
        } else {
            task = BusinessDataServiceHelper.loadSingle(taskID, "task_taskhistory");
        }
        if (task == null) {
            return "";
        }
        String billID = task.getString("billid");
        return ViewFlowchartUtil.buildEasWFUrl(billID);
    }
}
