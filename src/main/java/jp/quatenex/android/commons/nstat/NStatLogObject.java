/*
 * Logging helper under the "nstat" tag whose four methods emit debug messages only when
 * AppConfig.isDebug() is true. The messages mark when a launch request or a statistics event is
 * registered and when it has been sent. Each method reads fields of its argument directly, so that
 * argument must not be null.
 */
package jp.quatenex.android.commons.nstat;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

final class NStatLogObject extends LogObject {

    NStatLogObject() {
        super("nstat");
    }

    final void lcsRegistered(Session session) {
        if (AppConfig.isDebug()) {
            debug("[NDS] ( appId = " + session.appId + " )");
        }
    }
    
    final void lcsSended(Session session) {
        if (AppConfig.isDebug()) {
            debug("[NDS] sended ( appId = " + session.appId + " )");
        }
    }
    
    final void nstatRegistered(Event event) {
        if (AppConfig.isDebug()) {
            debug("[nStat] ( areaCode = " + event.areaCode + " ), ( itemCode = " + event.itemCode + " ), ( docId = " + event.docId + " )");
        }
    }
    
    final void nstatSended(Event event) {
        if (AppConfig.isDebug()) {
            debug("[nStat] sended ( areaCode = " + event.areaCode + " ), ( itemCode = " + event.itemCode + " ), ( docId = " + event.docId + " )");
        }
    }
    
}
