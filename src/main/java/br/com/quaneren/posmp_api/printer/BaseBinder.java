/*
 * Binds to an external binder-pool service and hands out IBinder objects from it by integer code.
 * The private constructor binds and then blocks on a latch until onServiceConnected stores the
 * pool. For that reason getInstance must not run on the main thread, which is where that callback
 * is delivered. A death recipient clears the pool and binds again. The pool reference is static
 * and shared by every instance.
 */
package br.com.quaneren.posmp_api.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

public class BaseBinder {

    private static final String TAG = "BaseBinder";
    public static final int BINDER_NONE = -1;

    private static BaseBinder mInstance = null;
    protected boolean mBinderConnected = false;

    private Context mContext;
    private CountDownLatch mCountDownLatch;
    private static  IBinderPool mBinderPool = null;

    public BaseBinder() {
    }

    private BaseBinder(Context ctx) {
        mContext = ctx;
        mBinderPool = null;
        connectBinderPoolService();
    }

    /**
     * The null check is on the static pool. While a pool is connected, the existing instance is
     * returned; once the pool is cleared, the next call builds a new instance and binds again.
     */
    protected static BaseBinder getInstance(Context ctx) {
        if (mBinderPool == null) {
            synchronized (BaseBinder.class) {
                if (mBinderPool == null) {
                    mInstance = new BaseBinder(ctx);
                }
            }
        }
        return mInstance;
    }

    /**
     * Blocks the calling thread until countDown runs in onServiceConnected. If the thread is
     * interrupted, the trace is printed and the method returns with the pool possibly still null.
     */
    private synchronized void connectBinderPoolService() {
        mCountDownLatch = new CountDownLatch(1);
        Intent service = new Intent("wangpos.sdk4.base.service.BinderPoolService");
        service.setPackage("wangpos.sdk4.base");
        mContext.bindService(service, mBinderPoolConnection, Context.BIND_AUTO_CREATE);
        Log.e(TAG, "mBinderPoolConnection connectBinderPoolService start 1 --->>>");
        try {
            Log.e(TAG, "mBinderPoolConnection connectBinderPoolService start 2 --->>>");
            mCountDownLatch.await();
            Log.e(TAG, "mBinderPoolConnection connectBinderPoolService start 3 --->>>");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private ServiceConnection mBinderPoolConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "mBinderPoolConnection onServiceConnected start 1 --->>>");
            // The latch is released even if linkToDeath fails, so the waiting constructor resumes
            // once the service connects.
            mBinderPool = IBinderPool.Stub.asInterface(service);
            Log.e(TAG, "mBinderPoolConnection onServiceConnected start 2 --->>>");
            try {
                Log.e(TAG, "mBinderPoolConnection onServiceConnected start 3 --->>>");
                mBinderPool.asBinder().linkToDeath(mBinderPoolDeathRecipient, 0);
                Log.e(TAG, "mBinderPoolConnection onServiceConnected start 4 --->>>");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mCountDownLatch.countDown();
            mBinderConnected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private IBinder.DeathRecipient mBinderPoolDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            // Runs on a binder thread. It binds again with the original context and blocks that
            // thread until the new connection arrives.
            mBinderPool.asBinder().unlinkToDeath(mBinderPoolDeathRecipient, 0);
            mBinderPool = null;
            connectBinderPoolService();
        }
    };


    /**
     * Returns null when the pool is not connected or the remote call fails.
     */
    protected IBinder queryBinder(int binderCode) {
        IBinder binder = null;
        if (mBinderPool != null) {
            try {
                binder = mBinderPool.queryBinder(binderCode);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return binder;
    }
}
