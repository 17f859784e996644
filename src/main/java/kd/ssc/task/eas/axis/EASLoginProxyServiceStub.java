/*
 * Calls the EAS login operation. login packs its six arguments in the order the service takes them
 * and sends them with no session. It keeps the returned string as the session id.
 */
package kd.ssc.task.eas.axis;

import java.rmi.RemoteException;

import kd.ssc.task.eas.EasWebServiceClient;

/**
 * The login call of the EAS login web service.
 */
public class EASLoginProxyServiceStub {

    private final String url;

    public EASLoginProxyServiceStub(String url) {
        this.url = url;
    }

    public WSContext login(String userName, String password, String slnName, String dcName, String language,
                           int dbType) throws RemoteException {
        Object[] params = {userName, password, slnName, dcName, language, dbType};
        // A null result gives a WSContext whose session id is null; a non-string result fails the
        // cast.
        return new WSContext((String) EasWebServiceClient.getInstance().callMethodForEasService(params, url, "login", null));
    }

    /**
     * The session that a login opened.
     */
    public static class WSContext {

        private final String sessionId;

        public WSContext(String sessionId) {
            this.sessionId = sessionId;
        }

        public String getSessionId() {
            return sessionId;
        }
    }
}
