/*
 * Shares one lazily created instance that owns a NetworkController and forwards each request, with
 * its level, to that controller's enqueue.
 */
package jp.quatenex.linemanga.android.viewer.data;

import jp.quatenex.linemanga.android.viewer.net.NetworkController;
import jp.quatenex.linemanga.android.viewer.net.Request;

public class DataController {
    private static DataController instance = null;
    private static String tag = "DataController";
    public final NetworkController networkController = new NetworkController();

    private DataController()
    {
    }

    public static DataController getInstance()
    {
        if (instance == null)
        {
            instance = new DataController();
        }
        return instance;
    }

    /**
     * The level is passed through unchanged to NetworkController.enqueue.
     */
    public final void sendRequest(Request request, int level)
    {
        networkController.enqueue(request, level);
    }
}
