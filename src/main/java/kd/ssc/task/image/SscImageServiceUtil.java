package kd.ssc.task.image;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The image service's steps around a task.
 */
public class SscImageServiceUtil {

    private static final Log log = LogFactory.getLog(SscImageServiceUtil.class);

    public static void NextToEAS() {
        log.info("单据影像流转到EAS");
    }
}
