/*
 * Holds a listener list; ImageService locks on this object while clearing it.
 */
package jp.quatenex.linemanga.android.viewer.service;

import java.util.ArrayList;

public class ImageService$DownloadListenerSync {
    ArrayList<Object> listeners;
}
