/*
 * Binds to the PushService in a target package and shares its IConfigRetriever, keyed by package
 * name, through LiveData. getConfigRetriever adds a reference and returns the package's LiveData,
 * starting a bind when neither a retriever nor a pending connection exists. onServiceConnected
 * stores the retriever and posts it, and a delayed timeout message posts whatever is stored,
 * possibly null. releaseConfigRetriever drops a reference and unbinds only at zero, when unbinding
 * was asked for, the package is not held, and the retriever no longer reports being connected.
 * Disconnects, dead bindings and null bindings clear the entries so the next request binds again.
 */
package com.evrovan.udp.push.ipc;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.evrovan.udp.push.IConfigRetriever;
import com.evrovan.udp.push.PushService;
import com.evrovan.udp.push.util.LogUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IPCManager {
    private static String TAG = IPCManager.class.getSimpleName();
    private static IPCManager INSTANCE = null;

    /**
     * Milliseconds after a successful bind request before the LiveData is given the stored
     * retriever, even if that is null.
     */
    private static final int BIND_TIMEOUT = 3000;
    private static final int MSG_BIND_TIMEOUT = 0x0e01;
    private static final int MSG_GET_RETRIEVER = 0x0e02;
    private static final int MSG_RELEASE_RETRIEVER = 0x0e03;

    Context mContext;

    /**
     * A null context leaves mContext null; bind attempts then fail inside the caught exception
     * path and post null.
     */
    public static IPCManager getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (IPCManager.class) {
                if (INSTANCE == null) INSTANCE = new IPCManager(context);
            }
        }
        return INSTANCE;
    }

    private Map<String, IConfigRetriever> configRetrievers =
            new HashMap<String, IConfigRetriever>();
    private Map<String, PushServiceConnection> connections = new HashMap<String, PushServiceConnection>();
    private Map<String, MutableLiveData<IConfigRetriever>> liveDataMap = new HashMap<>();
    /**
     * Raised by getConfigRetriever and lowered by releaseConfigRetriever, never below zero;
     * clear() does not touch it.
     */
    private Map<String, Integer> refCount = new HashMap<>();
    /**
     * Packages listed here keep their binding even when releaseConfigRetriever would otherwise
     * unbind.
     */
    private Set<String> holding = new HashSet<>();

    /**
     * The no-argument Handler constructor ties it to the looper of the thread that first builds
     * the singleton.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BIND_TIMEOUT:
                    // The timeout is not cancelled on connect, so after a successful bind it just
                    // reposts the stored retriever; a null value tells observers the bind did not
                    // finish in time.
                    String packageName = (String) msg.obj;
                    MutableLiveData<IConfigRetriever> liveData = liveDataMap.get(packageName);
                    if (liveData != null) {
                        IConfigRetriever result = configRetrievers.get(packageName);
                        if (result == null) {
                            LogUtil.log4Console(TAG, "Bind timeout: " + packageName);
                        }
                        liveData.postValue(result);
                    }
            }
            super.handleMessage(msg);
        }
    };

    private IPCManager(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext();
        } else {
            mContext = null;
        }
        configRetrievers = new HashMap<String, IConfigRetriever>();
        connections = new HashMap<String, PushServiceConnection>();
    }

    /**
     * Does nothing once a retriever is stored. Otherwise any old connection is unbound first, so
     * it is not left bound, and then a new bind is requested with BIND_AUTO_CREATE.
     */
    public void initServiceConnection(Context targetContext) {
        if (configRetrievers.get(targetContext.getPackageName()) == null) {
            PushServiceConnection conn = connections.get(targetContext.getPackageName());
            if (conn != null) {
                try {
                    mContext.unbindService(conn);
                } catch (Exception e) {
                    // Ignore exception
                }
            }
            conn = new PushServiceConnection();
            Intent intent = new Intent(targetContext, PushService.class);
            intent.setAction(IConfigRetriever.class.getName());
            try {
                // On a false return or an exception, the connection is not stored, and the
                // LiveData gets null and is removed, so the next getConfigRetriever makes a new
                // one and retries.
                if (!mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
                    LogUtil.log4Console(TAG, "Failed Bind to : " + targetContext.getPackageName());
                    MutableLiveData<IConfigRetriever> liveData = liveDataMap.get(targetContext.getPackageName());
                    if (liveData != null) {
                        liveData.postValue(null);
                        liveDataMap.remove(targetContext.getPackageName());
                    }
                } else {
                    LogUtil.log4Console(TAG, "Requested Bind to : " + targetContext.getPackageName());
                    // Storing the connection stops getConfigRetriever from starting a second bind
                    // while this one is pending.
                    connections.put(targetContext.getPackageName(), conn);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_BIND_TIMEOUT, targetContext.getPackageName()), BIND_TIMEOUT);
                }
            } catch (Exception e) {
                LogUtil.log4Console(TAG, "Failed Bind to : " + targetContext.getPackageName());
                MutableLiveData<IConfigRetriever> liveData = liveDataMap.get(targetContext.getPackageName());
                if (liveData != null) {
                    liveData.postValue(null);
                    liveDataMap.remove(targetContext.getPackageName());
                }
            }
        }
    }

    /**
     * Returns null until onServiceConnected stores a retriever, and again after it is cleared or
     * released.
     */
    public IConfigRetriever getConfigRetriverDirectly(String targetApp) {
        return configRetrievers.get(targetApp);
    }

    /**
     * Every call adds a reference, even if the bind later fails; two calls for one package leave
     * its count at 2, so it takes two releases to reach 0.
     */
    public synchronized LiveData<IConfigRetriever> getConfigRetriever(Context targetContext) {
        Integer ref = refCount.get(targetContext.getPackageName());
        if (ref == null) {
            refCount.put(targetContext.getPackageName(), 1);
        } else {
            refCount.put(targetContext.getPackageName(), ref + 1);
        }
        LogUtil.log4Console(TAG, "start get ConfigRetriver : " + targetContext.getPackageName() + ", refCount: " + refCount.get(targetContext.getPackageName()));
        if (liveDataMap.get(targetContext.getPackageName()) != null) {
            LogUtil.log4Console(TAG, "LiveData Exists!");
            MutableLiveData<IConfigRetriever> retriverliveData =
                    liveDataMap.get(targetContext.getPackageName());
            if (retriverliveData.getValue() != null) {
                LogUtil.log4Console(TAG, "LiveData Has Value!");
                // Reposting the existing value makes the LiveData deliver the retriever again to
                // observers that have already seen it.
                retriverliveData.postValue(retriverliveData.getValue());
            }
            return retriverliveData;
        }
        LogUtil.log4Console(TAG, "Create New LiveData : " + targetContext.getPackageName());
        MutableLiveData<IConfigRetriever> configRetrieverMutableLiveData =
                new MutableLiveData<>();
        liveDataMap.put(targetContext.getPackageName(), configRetrieverMutableLiveData);

        // A stored retriever is posted at once; otherwise a bind starts only if no connection is
        // pending, and a pending bind's callback or timeout fills this new LiveData.
        if (configRetrievers.get(targetContext.getPackageName()) != null) {
            LogUtil.log4Console(TAG, "Retriver Exists! : " + targetContext.getPackageName());
            configRetrieverMutableLiveData.postValue(configRetrievers.get(targetContext.getPackageName()));
        } else {
            if (connections.get(targetContext.getPackageName()) == null) {
                LogUtil.log4Console(TAG, "Start Connect to Target! : " + targetContext.getPackageName());
                initServiceConnection(targetContext);
            }
        }

        return configRetrieverMutableLiveData;
    }

    /**
     * Holding only blocks unbinding in releaseConfigRetriever; it adds no reference.
     */
    public synchronized void holdConfigRetriver(String targetApp) {
        holding.add(targetApp);
    }

    public synchronized void unHoldConfigRetriver(String targetApp) {
        holding.remove(targetApp);
    }

    /**
     * For example, a count of 1 drops to 0; with unbind true, the package not held, and
     * is_connected answering false, the service is unbound and the retriever, LiveData and
     * connection entries are removed.
     */
    public synchronized void releaseConfigRetriever(String targetApp, IConfigRetriever retriever, boolean unbind) {
        Integer ref = refCount.get(targetApp);
        if (ref != null && ref > 0) {
            ref--;
        }
        LogUtil.log4Console(TAG, "Decrease refCount for " + targetApp + ": " + ref);
        if ((ref == null || ref == 0) && unbind && !holding.contains(targetApp)) {
            // Keep the binding while the target's push service reports being connected
            boolean needRelease = (retriever == null);
            // A null retriever or a failed remote call both lead to unbinding; only a successful
            // call answering true keeps the binding.
            try {
                if (retriever != null) {
                    needRelease = !retriever.getConfigBoolean1("push_service_setting", "is_connected", false);
                }
            } catch (RemoteException e) {
                needRelease = true;
            }

            if (needRelease) {
                ServiceConnection conn = connections.get(targetApp);
                // With no stored connection nothing is unbound, and the retriever and LiveData
                // entries stay.
                if (conn != null) {
                    mContext.unbindService(conn);
                    connections.remove(targetApp);
                    configRetrievers.remove(targetApp);
                    liveDataMap.remove(targetApp);
                    LogUtil.log4Console(TAG, "Release bind to : " + targetApp);
                }
            }
        }
        // The lowered count is saved even when nothing was unbound; a package that was never
        // counted gets no entry.
        if (ref != null)
            refCount.put(targetApp, ref);
    }


    /**
     * The package taken from each callback's ComponentName matches the key used when binding,
     * because the Intent names PushService inside the target package.
     */
    class PushServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LogUtil.log4Console(TAG, "Succeeded Connect to Target: " + componentName.getPackageName());
            IConfigRetriever configRetriever = IConfigRetriever.Stub.asInterface(iBinder);
            configRetrievers.put(componentName.getPackageName(), configRetriever);
            MutableLiveData<IConfigRetriever> retrieverLiveData =
                    liveDataMap.get(componentName.getPackageName());
            if (retrieverLiveData != null) {
                // If the LiveData was already removed, the retriever is still stored, and the next
                // getConfigRetriever posts it at once.
                retrieverLiveData.postValue(configRetriever);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LogUtil.log4Console(TAG, "Disconnected to Target!" + componentName.getPackageName());
            clear(componentName);
        }

        @Override
        public void onBindingDied(ComponentName name) {
            LogUtil.log4Console(TAG, "Bind Died!" + name.getPackageName());
            clear(name);
        }

        @Override
        public void onNullBinding(ComponentName name) {
            LogUtil.log4Console(TAG, "Null Binding!" + name.getPackageName());
            MutableLiveData<IConfigRetriever> retrieverLiveData =
                    liveDataMap.get(name.getPackageName());
            if (retrieverLiveData != null) {
                // Unlike the postValue calls elsewhere, setValue must run on the main thread,
                // where ServiceConnection callbacks arrive by default.
                retrieverLiveData.setValue(null);
            }
            clear(name);
        }

        /**
         * Unbinding and removing all three entries makes the next getConfigRetriever create a new
         * LiveData and bind again.
         */
        private void clear(ComponentName name) {
            try {
                // Unbinding a connection that is already unbound can throw; the exception is
                // ignored so that the entries below are still removed.
                mContext.unbindService(this);
            } catch (Exception e) {
                // Ignore exception
            }
            configRetrievers.remove(name.getPackageName());
            liveDataMap.remove(name.getPackageName());
            connections.remove(name.getPackageName());
        }
    }
}
