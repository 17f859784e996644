/*
 * Holds the EAS connection settings and opens sessions on the EAS login service. The static block
 * loads eas.properties from the classpath once, when the class initialises. Every getter then goes
 * through get, which reads the system property on each call, so a property changed at run time
 * also applies to an EASConfig made earlier.
 */
package kd.ssc.task.eas;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.task.eas.axis.EASLoginProxyServiceStub;

/**
 * The EAS server's settings, read from eas.properties; a system property eas.&lt;key&gt; overrides each key.
 */
public class EASConfig {

    private static final Log log = LogFactory.getLog(EASConfig.class);

    private static final Properties PROPERTIES = new Properties();

    static {
        try (InputStream in = EASConfig.class.getResourceAsStream("/eas.properties")) {
            PROPERTIES.load(in);
        } catch (IOException e) {
            // Any read failure makes class initialisation fail, so EASConfig cannot be used at all
            // afterwards.
            throw new UncheckedIOException(e);
        }
    }

    public static EASConfig getConfig() {
        return new EASConfig();
    }

    /**
     * 登录EAS，失败时返回null
     */
    public static EASLoginProxyServiceStub.WSContext loginEAS(EASConfig eas) {
        try {
            String url = "http://" + eas.getIP() + ":" + eas.getPort() + "/ormrpc/services/EASLogin";
            return new EASLoginProxyServiceStub(url).login(eas.get("user"), eas.get("password"), eas.getSolution(),
                    eas.getDataCenter(), eas.get("language"), Integer.parseInt(eas.get("dbType")));
        } catch (Exception e) {
            log.error("登录EAS出错", e);
            return null;
        }
    }

    private String get(String key) {
        // The second argument is the fallback when the system property is unset; it is itself null
        // when the file lacks the key.
        return System.getProperty("eas." + key, PROPERTIES.getProperty(key));
    }

    public String getIP() {
        return get("ip");
    }

    public String getPort() {
        return get("port");
    }

    public String getSolution() {
        return get("solution");
    }

    public String getDataCenter() {
        return get("dataCenter");
    }
}
