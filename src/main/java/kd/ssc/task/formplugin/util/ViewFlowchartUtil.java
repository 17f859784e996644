/*
 * Builds the EAS single-sign-on URL that redirects to a page, and a bill's flowchart URL on top of
 * it. Host and port are read from EASConfig on each call.
 */
package kd.ssc.task.formplugin.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.ssc.task.eas.EASConfig;

/**
 * URLs of the EAS pages that the task center embeds.
 */
public class ViewFlowchartUtil {

    /**
     * EAS单点登录URL，登录后转到已编码的redirectUrl
     */
    public static String casEasUrl(String userNumber, String redirectUrl) {
        EASConfig eas = EASConfig.getConfig();
        return "http://" + eas.getIP() + ":" + eas.getPort() + "/easportal/sso.jsp?redirectTo=" + redirectUrl;
    }

    /**
     * 单据的EAS工作流图URL
     */
    public static String buildEasWFUrl(String billID) {
        String flowchartUrl = "/easportal/workflow/flowchart.jsp?billId=" + billID;
        // For bill B21 the redirect becomes
        // %2Feasportal%2Fworkflow%2Fflowchart.jsp%3FbillId%3DB21.
        return casEasUrl(null, URLEncoder.encode(flowchartUrl, StandardCharsets.UTF_8));
    }
}
