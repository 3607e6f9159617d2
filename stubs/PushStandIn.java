/*
 * Stand-in for a push messaging service, which can't be had here: it registers and delivers
 * nothing. Background downloads are started directly, by starting DownloadService with an
 * edition's Uri. Config.plist names it under "Push Providers".
 */
package stubs;

import com.altero.pugpig.net.pushnotification.KGPushProvider;
import com.altero.pugpig.util.PPLog;

public class PushStandIn implements KGPushProvider {
    @Override
    public void register() {
        PPLog.Log("Push stand-in: registered; no messages will arrive");
    }
}
