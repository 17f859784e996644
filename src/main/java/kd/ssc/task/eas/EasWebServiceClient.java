/*
 * Sends one SOAP RPC call through Apache Axis and returns its decoded result. The shared instance
 * has no fields, so each call builds its own Call and concurrent callers do not share request
 * state.
 */
package kd.ssc.task.eas;

import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisEngine;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.message.SOAPHeaderElement;

/**
 * Calls the methods of the EAS web services through Apache Axis, the session id in a SOAP header.
 */
public class EasWebServiceClient {

    private static final String SESSION_NAMESPACE = "http://login.webservice.eas";

    private static final EasWebServiceClient INSTANCE = new EasWebServiceClient();

    public static EasWebServiceClient getInstance() {
        return INSTANCE;
    }

    public Object callMethodForEasService(Object[] params, String url, String methodName, String sessionId)
            throws RemoteException {
        Call call;
        try {
            call = (Call) new Service().createCall();
        } catch (ServiceException e) {
            // Wrapping the Axis ServiceException lets callers handle a single checked exception
            // type.
            throw new RemoteException("创建EAS调用出错", e);
        }
        call.setTargetEndpointAddress(url);
        call.setOperationName(methodName);
        // With multi-refs off, Axis writes each argument inline instead of as href-referenced
        // elements.
        call.setOption(AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        // The header is added even when sessionId is null, as it is for the login call.
        call.addHeader(new SOAPHeaderElement(SESSION_NAMESPACE, "SessionId", sessionId));
        return call.invoke(params);
    }
}
