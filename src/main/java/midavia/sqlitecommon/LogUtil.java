/*
 * Keeps one static logger with its enabled flag and properties. clearLogHandlers closes each
 * handler on that logger and detaches it, resets enabled to null, and returns how many handlers it
 * removed, 0 when no logger is set.
 */
package midavia.sqlitecommon;

import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Logger;

public class LogUtil {

    private static Logger logger = null;
    private static Boolean enabled = null;
    private static Properties properties = null;
    private static LogUtil instance = null;

    public static int clearLogHandlers() {
        Logger logger = LogUtil.logger;
        Handler[] handlers = logger == null ? null : logger.getHandlers();
        int i, count = handlers == null ? 0 : handlers.length;
        Handler handler;
        for (i = 0; i < count; i++) {
            handler = handlers[i];
            handler.close();
            logger.removeHandler(handler);
        }
        LogUtil.enabled = null;
        return count;
    }

}
