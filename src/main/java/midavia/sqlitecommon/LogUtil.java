package midavia.sqlitecommon;

import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Logger;

public class LogUtil {

    private static Logger logger = null;
    private static Boolean enabled = null;
    private static Properties properties = null;
    private static LogUtil instance = null;

    /**
     * Closes and removes every handler and resets enabled to null. Returns the number removed, or
     * 0 when no logger is set.
     */
    public static int clearLogHandlers() {
        Logger logger = LogUtil.logger;
        Handler[] hh = logger == null ? null : logger.getHandlers();
        int i, n = hh == null ? 0 : hh.length;
        Handler h;
        for (i = 0; i < n; i++) {
            h = hh[i];
            h.close();
            logger.removeHandler(h);
        }
        LogUtil.enabled = null;
        return n;
    }

}
