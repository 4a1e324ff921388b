/*
 * Keeps the device's push registration token and the user's push on/off setting in encrypted
 * storage, and keeps both in step with a push server over HTTP GET. init creates the static
 * singleton and loads the stored values, and get returns null until init has run.
 * registerForPushes, getCurrentPushState(listener) and setPushState each send one request on a new
 * thread to the push server URL from the app's main JSON. When the server answers errorCode "OK",
 * they update the fields and call save, which writes both values into numbered slots of the
 * underlying storage.
 */
package com.obnomex.pushlib;

import android.util.Log;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.DataMigration20160914;
import com.obnomex.util.CryptedStorage;
import com.obnomex.util.HttpHelper;

import java.net.URLEncoder;

import org.json.JSONObject;

public class PushManager extends CryptedStorage {
        protected static final String TAG = "GCMPushManager";
        /**
         * Slot ids inside the encrypted storage. load and save must use the same id for each
         * value, or a value is read back from the wrong slot.
         */
        private static final int PUSH_STATE_SET_ID = 1;
        private static final int PUSH_REGISTRATION_ID_SET_ID = 2;

        /**
         * Volatile because the request threads write it while callers read it without holding the
         * lock.
         */
        private volatile boolean pushState;

        /**
         * Null means not registered. save stores null as an empty string, and load turns an empty
         * string back into null.
         */
        private String registrationToken;

        protected PushManager(String filePath, byte[] key) {
            super(filePath, key);
        }

        private static PushManager singleton;

        public static PushManager get(){
            return singleton;

        }

        /**
         * Replaces any earlier singleton and returns whether stored data in either format was
         * read. The singleton is kept even when loading fails, and then it holds the field
         * defaults: no token and pushState false.
         */
        public static boolean init(String filePath, byte[] key){
            singleton = new PushManager(filePath,key);
            return singleton.load();
        }


        /**
         * Starts a server query with no listener and at once returns the locally stored state. The
         * fresh value arrives later through the posted event.
         */
        public boolean getCurrentPushState(){
            return getCurrentPushState(null);
        }
        /**
         * Reads only the stored value and makes no network call.
         */
        public boolean getCurrentPushStateSaved(){
        return pushState;
    }

        public boolean isActive(){
            return registrationToken!=null;
        }

        public synchronized boolean load(){
            boolean loaded = super.load();
            if(!loaded) {
                // fall back to the storage written by older app versions
                String oldStorage = DataMigration20160914.get().loadOldPushManagerCryptedStorage();
                loaded = loadFrom(oldStorage);
            }
            if (!loaded) {
                return false;
            }
            // An empty string is how save writes "no token", so it maps back to null and isActive
            // stays false.
            registrationToken = getString(PUSH_REGISTRATION_ID_SET_ID,null);
            if(registrationToken!=null){
                if(registrationToken.length()==0){
                    registrationToken=null;
                }
            }
            // Push is treated as on when no state was ever stored.
            pushState=getBool(PUSH_STATE_SET_ID, true);



            return true;
        }

    /**
     * Returns at once and does the work on a new thread. Nothing happens if no push server URL is
     * configured. The token is stored and saved only on an "OK" errorCode, compared ignoring case.
     * Any failure, including a reply without errorCode, is only logged.
     */
    public void registerForPushes(final String token){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    if(App.get()==null||App.get().getState()==null||App.get().getState().getMainJSON()==null||
                            App.get().getState().getMainJSON().getPushServerUrl()==null||
                            App.get().getState().getMainJSON().getPushServerUrl().length()==0)
                    {return;}

                    String newsstand=C.get.NEWSSTAND?"1":"0";

                    String appid= URLEncoder.encode(C.get.getCompanyAppId(),"utf-8");


                    // Example: with the newsstand flag set, the query ends in "&newsstand=1",
                    // otherwise "&newsstand=0".
                    String query="opcode=register&token=" + URLEncoder.encode(token)+"&appid="+appid+"&newsstand="+newsstand;


                    HttpHelper.Response<String>
                    response = HttpHelper.RequestGet(App.get().getState().getMainJSON().getPushServerUrl()+"?"+query);

                    if(response.commStatusOk()){
                        JSONObject responseJson = new JSONObject(response.getContent());
                        String errorCode = responseJson.getString("errorCode");

                        if(errorCode.equalsIgnoreCase("OK")){
                            registrationToken=token;
                            save();
                        }
                    }
                }catch(Exception e){
                    Log.e("GCMPushManager","registerForPushes FAILED", e);
                }
            }
        }).start();
    }

        /**
         * Copies both fields into their slots and then persists them. Any Throwable makes it
         * return false.
         */
        public synchronized boolean save(){
            try {
                if (registrationToken == null) {
                    setString(PUSH_REGISTRATION_ID_SET_ID, "");
                } else {
                    setString(PUSH_REGISTRATION_ID_SET_ID, registrationToken);
                }

                setBool(PUSH_STATE_SET_ID, pushState);

                return super.save();
            }catch(Throwable e){}

            return false;
        }

        public static interface PushStateListener{
            void pushStateChanged(boolean pushState);
        }

        public void setPushState(boolean pushState){
            setPushState(pushState, null);
        }

        /**
         * Returns the stored pushState right away, before the thread's request completes. The
         * listener, if given, is called on the background thread.
         */
        public boolean getCurrentPushState(final PushStateListener l) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (App.get() == null || App.get().getState() == null || App.get().getState().getMainJSON() == null ||
                                App.get().getState().getMainJSON().getPushServerUrl() == null ||
                                App.get().getState().getMainJSON().getPushServerUrl().length() == 0) {
                            return;
                        }
                        String newsstand = C.get.NEWSSTAND ? "1" : "0";
                        String appid = URLEncoder.encode(C.get.getCompanyAppId(), "utf-8");

                        // When registrationToken is null, URLEncoder.encode throws a
                        // NullPointerException, which is logged, and no request is sent.
                        String query="opcode=getpushstate&token=" + URLEncoder.encode(registrationToken)+"&appid=" + appid+"&newsstand="+newsstand;

                        HttpHelper.Response<String>
                                response = HttpHelper.RequestGet(App.get().getState().getMainJSON().getPushServerUrl()+"?"+query);
                        if (response.commStatusOk()) {

                            JSONObject responseJson = new JSONObject(response.getContent());
                            String errorCode = responseJson.getString("errorCode");

                            if (errorCode.equalsIgnoreCase("OK")) {

                                // Any value other than "true", ignoring case, counts as off.
                                pushState = responseJson.getString("state").equalsIgnoreCase("true");
                                save();

                                EV.post("evPushStateUpdated", new Boolean(pushState));
                                if (l != null)
                                    l.pushStateChanged(pushState);
                            }
                        }
                    }catch(Exception e){
                        Log.e("GCMPushManager","getCurrentPushState FAILED", e);
                    }
                }
            }).start();
            return pushState;
        }
        /**
         * The parameter shadows the field, so the thread writes the field through
         * PushManager.this.
         */
        public void setPushState(final boolean pushState, final PushStateListener l){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (App.get() == null || App.get().getState() == null || App.get().getState().getMainJSON() == null ||
                                App.get().getState().getMainJSON().getPushServerUrl() == null ||
                                App.get().getState().getMainJSON().getPushServerUrl().length() == 0) {
                            return;
                        }

                        String newsstand = C.get.NEWSSTAND ? "1" : "0";

                        String appid = URLEncoder.encode(C.get.getCompanyAppId(), "utf-8");

                        // The requested state picks the opcode: true sends setpushstateon and
                        // false sends setpushstateoff.
                        String query = "opcode="+(pushState?"setpushstateon":"setpushstateoff")+"&token=" + URLEncoder.encode(registrationToken)+"&appid=" + appid + "&newsstand=" + newsstand;

                        HttpHelper.Response<String>
                                response = HttpHelper.RequestGet(App.get().getState().getMainJSON().getPushServerUrl() + "?" + query);
                        if (response.commStatusOk()) {
                            JSONObject responseJson = new JSONObject(response.getContent());
                            String errorCode = responseJson.getString("errorCode");

                            if (errorCode.equalsIgnoreCase("OK")) {
                                // The local state changes only after the server confirms it, so a
                                // failed call leaves the old value in place.
                                PushManager.this.pushState = pushState;
                                save();
                                EV.post("evPushStateSaved", new Boolean(PushManager.this.pushState));
                                if (l != null)
                                    l.pushStateChanged(PushManager.this.pushState);
                                return;
                            }
                        }
                    }catch(Exception e){}
                    // Reached when the request fails, the reply is not OK, or an exception is
                    // thrown, such as a null token in encode. It carries the unchanged stored
                    // state. A missing server URL returns earlier and posts nothing.
                    EV.post("evPushStateSaveFailed", new Boolean(PushManager.this.pushState));
                }
            }).start();

        }

    }
