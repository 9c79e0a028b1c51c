/*
 * Connects a PlayCall listener to PlayService. The constructor binds, the connection registers the
 * listener on the returned PlayBinder, and onDestroy unregisters and unbinds.
 */
package com.selvolor.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class BinderCtrl
{
    private final PlayCall mPlayCall;
    private PlayBinder mBinder;

    public BinderCtrl(Context context, PlayCall call)
    {
        this.mPlayCall = call;
        Intent service = new Intent(context, PlayService.class);
        // BIND_AUTO_CREATE starts the service if needed; mBinder stays null until
        // onServiceConnected runs.
        context.bindService(service, mConn, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mConn = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            mBinder = (PlayBinder) service;
            mBinder.addCall(mPlayCall);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Android calls this only after a connection, so mBinder is already set.
            mBinder.removeCall(mPlayCall);
        }
    };


    public void onDestroy(Context context)
    {
        // 服务可能尚未连接
        if (mBinder != null)
        {
            mBinder.removeCall(mPlayCall);
        }
        // Releases the binding made in the constructor; call it once per instance.
        context.unbindService(mConn);
    }

}
