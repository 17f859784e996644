/*
 * Pushes task-center attachments to an EAS bill and reads EAS attachments back. Every public
 * method goes through callEas. callEas opens a fresh EAS session per call, checks it, and sends
 * the operation to the bill-integration service under that session. Login failures become
 * KDExceptions with the login code; remote and I/O errors become KDExceptions with the attachment
 * code, keeping the cause.
 */
package kd.ssc.task.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fs.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.exception.TaskKDExcetptionUtil;
import kd.ssc.task.eas.EASConfig;
import kd.ssc.task.eas.EasWebServiceClient;
import kd.ssc.task.eas.axis.EASLoginProxyServiceStub;

/**
 * Keeps the attachments of EAS bills in step with the task center's.
 */
public class AttachmentUtils {

    public static void syncAddedAttachment(long attachmentID, String externalBillID) {
        // The content is then read whole into memory from the row's url column.
        DynamicObject attachment = BusinessDataServiceHelper.loadSingle(attachmentID, "bos_attachment");
        // Any URL scheme that java.net.URL can open works here, such as a file: URI.
        try (InputStream in = new URL(attachment.getString("url")).openStream()) {
            byte[] content = in.readAllBytes();
            // Arguments go in the order bill id, attachment id as text, file name, then the raw
            // bytes.
            callEas("addAttachment", externalBillID, Long.toString(attachmentID), attachment.getString("name"), content);
        } catch (IOException e) {
            throw attachmentError(e);
        }
    }

    public static void syncDeletedAttachment(long attachmentID, String externalBillID) {
        callEas("deleteAttachment", externalBillID, Long.toString(attachmentID));
    }

    public static InputStream getAttachment(String attachmentID) {
        // The result is cast to a byte array; a null result would make ByteArrayInputStream throw
        // NullPointerException.
        return new ByteArrayInputStream((byte[]) callEas("getAttachment", attachmentID));
    }

    private static Object callEas(String methodName, Object... params) {
        EASConfig eas = EASConfig.getConfig();
        EASLoginProxyServiceStub.WSContext svcCtx = EASConfig.loginEAS(eas);
        // The two checks cover different cases: a null context means loginEAS failed, and an empty
        // id means EAS answered without opening a session.
        if (svcCtx == null || StringUtils.isEmpty(svcCtx.getSessionId())) {
            throw TaskKDExcetptionUtil.createKDException("fi.ssc.LoginEasWsNextEception",
                    ResManager.loadKDString("登录EAS系统失败。", "AttachmentUtils_0", "ssc-task-ext"));
        }
        String namespaceURI = "http://" + eas.getIP() + ":" + eas.getPort() + "/ormrpc/services/WSIntegrateBillFacade?wsdl";
        try {
            return EasWebServiceClient.getInstance().callMethodForEasService(params, namespaceURI, methodName,
                    svcCtx.getSessionId());
        } catch (java.rmi.RemoteException e) {
            // Only RemoteException is wrapped; runtime exceptions from Axis propagate unchanged.
            throw attachmentError(e);
        }
    }

    private static RuntimeException attachmentError(Exception e) {
        // The method returns the exception rather than throwing it, so callers write throw
        // attachmentError(e) and the compiler sees the branch end there.
        return TaskKDExcetptionUtil.createKDException(e, "fi.ssc.EasAttachmentError",
                ResManager.loadKDString("同步EAS附件出错。", "AttachmentUtils_1", "ssc-task-ext"));
    }
}
