/*
 * Bridges the login session to a bound MinaTcpService. connect stores the hashed token and device
 * id and binds the service; when the binding arrives, the service is told to connect with them and
 * to report incoming messages back here. onDataReceived hands each message to every registered
 * MsgCallback under a lock shared with registration. disconnect clears the token, tells the
 * service to disconnect and unbinds, and a binding that arrives after the token was cleared is
 * released at once. init must supply a context before connect.
 */
package com.lib.smartlib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.lib.smartlib.callback.MsgCallback;
import com.lib.smartlib.tcp.MinaTcpService;
import com.lib.smartlib.tcp.callback.TcpCallback;

import java.util.ArrayList;

public class MinaTcpManager implements TcpCallback {
    private final static String TAG = "MinaTcpManager";

    /**
     * Set by init from getApplicationContext; bind and unbind both go through it, so init must run
     * first.
     */
    private Context appContext = null;
    /**
     * Non-null only between onServiceConnected and unbindTcpService; send and disconnect test it
     * before use.
     */
    private MinaTcpService tcpService = null;
    /**
     * Cleared by disconnect; onServiceConnected reads it to decide whether to keep the new
     * binding.
     */
    private String token = null;
    private Long deviceId = 0L;
    /**
     * Guards callbacks for both dispatch and registration.
     */
    private final Object lock = new Object();

   private boolean debugEnabled = false;

    private MinaTcpManager(){}

    public void setDebug(boolean debugEnabled){
        this.debugEnabled = debugEnabled;
    }

    private static class Holder{
        private static MinaTcpManager INSTANCE = new MinaTcpManager();
    }

    public static MinaTcpManager getInstance(){
        return Holder.INSTANCE;
    }

    /**
     * Called by the service for each message; callbacks run in registration order while lock is
     * held, so add and remove block until dispatch finishes.
     */
    @Override
    public void onDataReceived(long msgId, int moduleId, String msgBody) {
        synchronized (lock){
            if (debugEnabled) Log.i(TAG, "onMsgReceive size:" + callbacks.size());
            for(MsgCallback callback:callbacks){
                callback.onMsgReceive(msgId, moduleId, msgBody);
            }
        }
    }

    /**
     * Each listener is kept at most once, as judged by contains and thus equals.
     */
    private ArrayList<MsgCallback> callbacks = new ArrayList<>();

    public void init(Context context){
        appContext = context.getApplicationContext();
    }
    /**
     * The values are stored before binding because onServiceConnected reads them later and
     * asynchronously; BIND_AUTO_CREATE creates the service if it is not running.
     */
    public void connect(String token, Long deviceId){
        this.token = token;
        this.deviceId = deviceId;
        bindTcpService();
    }

    /**
     * The token is cleared first, so a binding still in flight is released on arrival instead of
     * connecting; with nothing bound yet, that is all this does.
     */
    public void disconnect(){
        token = null;
        if(tcpService != null){
            tcpService.disconnect();
            unbindTcpService();
        }
    }

    private void bindTcpService(){
        Intent intent = new Intent(appContext, MinaTcpService.class);
        appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindTcpService(){
        // The null test makes a second unbind a no-op.
        if(tcpService != null){
            appContext.unbindService(serviceConnection);
            tcpService = null;
        }
    }

    /**
     * Messages sent while no service is bound are dropped silently.
     */
    public void send(int moduleId, String msgBody){
        if(tcpService != null){
            tcpService.send(moduleId, msgBody);
        }
    }

    public void addCallback(MsgCallback callback){
        synchronized (lock){//避免重复添加
            if(!callbacks.contains(callback)){
                callbacks.add(callback);
                if (debugEnabled) Log.i(TAG, "add callback:" + callback + "callback size:" + callbacks.size());
            }
        }
    }

    public void removeCallback(MsgCallback callback){
        synchronized (lock){
            if (callbacks.contains(callback)){
                callbacks.remove(callback);
                if (debugEnabled) Log.i(TAG, "remove callback:" + callback + "callback size:" + callbacks.size());
            }
        }
    }
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the service's LocalBinder, which hands back the service instance
            // directly.
            tcpService = ((MinaTcpService.LocalBinder)service).getService();
            // A null token here means disconnect ran after bindService, so the binding is released
            // instead of connecting.
            if((token != null) && (deviceId != null)){
                tcpService.connect(token, deviceId);
                tcpService.setTcpCallback(MinaTcpManager.this);
                tcpService.setLogEnabled(debugEnabled);
            }else
                unbindTcpService();
        }

        // No cleanup here; tcpService keeps its last value until unbindTcpService clears it.
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
}
