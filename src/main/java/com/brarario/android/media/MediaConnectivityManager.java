/*
 * Keeps one process-wide receiver for connectivity broadcasts. It remembers the last active
 * network type and calls the listener with the old and new type only when a broadcast shows a
 * different type. The starting type is read in the constructor before registering, so the first
 * change reported is from whatever was active at creation.
 */
package com.brarario.android.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Watches the network and reports each change of the active network's type.
 */
public class MediaConnectivityManager extends BroadcastReceiver {

    /**
     * 网络变化回调
     */
    public interface MediaConnectivityListener {
        void onConnectivityChanged(int fr, int to);
    }

    private static MediaConnectivityManager gInstance = null;
    private final Context mContext;
    private final MediaConnectivityListener mListener;
    private int mType;

    /**
     * 获得实例
     */
    public static MediaConnectivityManager getInstance(Context context, MediaConnectivityListener listener) {
        // There is no synchronisation, and later calls return the first instance while ignoring
        // their context and listener.
        if (gInstance == null) {
            gInstance = new MediaConnectivityManager(context, listener);
        }
        return gInstance;
    }

    /**
     * 构造函数，注册网络变化广播
     */
    private MediaConnectivityManager(Context context, MediaConnectivityListener listener) {
        mContext = context;
        mListener = listener;
        mType = getActiveType();
        mContext.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * 获得当前网络类型，无网络为-1
     */
    private int getActiveType() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }

    /**
     * 网络变化时通知监听者(from, to)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        int type = getActiveType();
        // Repeated broadcasts with the same type, such as wifi then wifi, are dropped. mType is
        // updated before the callback, so a listener that reads the state sees the new type.
        if (type != mType) {
            int fr = mType;
            mType = type;
            mListener.onConnectivityChanged(fr, type);
        }
    }
}
