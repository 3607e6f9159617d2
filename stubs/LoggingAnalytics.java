/*
 * Stand-in for an analytics provider's service, which can't be had here: it logs each event it
 * is given. Config.plist names it under "Analytics".
 */
package stubs;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.analytics.KGAnalytics;
import com.altero.pugpig.util.PPLog;

public class LoggingAnalytics extends KGAnalytics {
    @Override
    protected void track(String event, Object... details) {
        StringBuilder line = new StringBuilder("Analytics: ").append(event);
        for (Object detail : details) {
            line.append(' ').append(detail instanceof Document ? ((Document) detail).uuid() : detail);
        }
        PPLog.Log("%s", line);
    }
}
