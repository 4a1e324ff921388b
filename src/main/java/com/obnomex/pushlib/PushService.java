/*
 * A Firebase messaging service that turns incoming data messages into Android notifications.
 * startService and onNewToken pass the Firebase token to PushManager for server registration and
 * to the app. onMessageReceived reads the text, sound flag, image URL and action JSON from the
 * data map, and first lets processPushAction handle the push. It builds a notification only when
 * the app is not active and nothing handled the push, and its tap intent carries the data plus
 * push-origin extras. Subclasses supply the icons, main activity, app name and activeness check.
 * onCreate must run first, because it sets the notification manager used to create channels and to
 * post notifications.
 */
package com.obnomex.pushlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.push.BaseFirebaseMessagingService;
import com.obnomex.util.FLog;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public abstract class PushService extends BaseFirebaseMessagingService {

    /**
     * These three extras are added to the notification's tap intent. isPushOriginatedIntent reads
     * the flag, and clearPushOriginatedDateFromIntent removes all three.
     */
    public static final String EXTRA_NOTIFICATION_DISPLAYED_TITLE = "extraNotificationDisplayedTitle";
    public static final String EXTRA_NOTIFICATION_DISPLAYED_MESSAGE = "extraNotificationDisplayedMessage";
    public static final String EXTRA_IS_PUSH_ORIGINATED_INTENT = "extraIsPushOriginatedIntent";

    public static final String EXTRA_MESSAGE="message";
    /**
     * Pushes with an action JSON use the first id and all other pushes use the second. A new push
     * therefore replaces only the earlier notification of its own kind.
     */
    public static int ACTION_PUSH_NOTIFICATION_ID=123;
    public static int NOTIFICATION_ID=124;


    /**
     * Maps a message sender id, as returned by getFrom, to a class. onMessageReceived looks it up
     * for each message.
     */
    private static Hashtable<String,Class<?>> mAdditionalGcmListenerServices=new Hashtable<>();


	private static final boolean DBG = false;

	public final static String TAG = "PushService";

	private Bitmap mApplicationIcon;

    public static final String ACTION_DEEPLINK = "deeplink";

    public static void addGcmListenerService(String gcmId, Class<?> clazz){
        mAdditionalGcmListenerServices.put(gcmId,clazz);
    }

    /**
     * Asks Firebase for the instance id asynchronously. On failure it returns silently. On success
     * it registers the token, just as onNewToken does.
     */
    public static void startService(Context context){
		try{
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {

                                                   @Override
                                                   public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                                       if (!task.isSuccessful()) {

                                                           return;
                                                       }

                                                       // Get new Instance ID token
                                                       String firebaseToken = task.getResult().getToken();
                                                       if(PushManager.get()!=null) {
                                                           PushManager.get().registerForPushes(firebaseToken);
                                                       }
                                                       App.get().onPushTokenReceived(firebaseToken);

                                                   }
                                               });
		}catch(Throwable e){
			Log.e(TAG, "startServiceFailed!",e);
		}
	}


    /**
     * After this call, isPushOriginatedIntent returns false for the same intent.
     */
    public static void clearPushOriginatedDateFromIntent(Intent intent){
        if(intent==null)
            return;

        intent.removeExtra(PushService.EXTRA_IS_PUSH_ORIGINATED_INTENT);
        intent.removeExtra(PushService.EXTRA_NOTIFICATION_DISPLAYED_TITLE);
        intent.removeExtra(PushService.EXTRA_NOTIFICATION_DISPLAYED_MESSAGE);
    }

    public static boolean isPushOriginatedIntent(Intent intent){
        if(intent==null)
            return false;
        return intent.getBooleanExtra(PushService.EXTRA_IS_PUSH_ORIGINATED_INTENT, false);
    }



	public static void stopService(Context context){
	}

    public abstract boolean isApplicationActive();
    public abstract int getApplicationIcon();
    public abstract int getPushNotificationIcon();
    public abstract Class<?> getMainActivityClass();


    public abstract String getApplicationName(Context context);
    public abstract void notifyApplicationAboutPush(String msg, Map<String, String> data);

    public abstract boolean shouldReloadContent(boolean reloadContent);


    protected String getDefaultPushMsg(){return null;}



    /**
     * Parses the "acction" entry of the data map as JSON. It returns null when the entry is
     * missing or is not valid JSON, because all exceptions are swallowed.
     */
    public static JSONObject getActionJSONObject(Map<String, String> data){
        try{
            String action = data.get("acction");
            return new JSONObject(action);
        }catch(Throwable e){}
        return null;
    }

    /**
     * Decoded from the resource on the first call and cached in the field after that.
     */
    protected Bitmap getApplicationIconBitmap(){
        if(mApplicationIcon==null){
            mApplicationIcon= BitmapFactory.decodeResource(App.get().getResources(),getApplicationIcon());
        }

        return mApplicationIcon;
    }

    protected NotificationManager mNotificationManager;
    protected NotificationChannel mChannel;
    protected NotificationChannel mSilentChannel;
    /**
     * Cancels only NOTIFICATION_ID, so a notification posted under ACTION_PUSH_NOTIFICATION_ID
     * stays.
     */
    public static void cancelAllNotifications(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Returns true when the auto-download service takes the push. A true result stops both the
     * notification and notifyApplicationAboutPush.
     */
    public boolean processPushAction(Map<String, String> data){
        if(AutoDownloadService.processPush(data)){
            return true;
        }
        return false;
    }

    @Override
    public void onMessageReceived(final RemoteMessage message) {
       if(!C.IS_LIVE_BUILD)
            FLog.log(TAG, "PushService.onMessageReceivedwith: from=" + message.getFrom()+"\nwith data=" +message.getData().toString());

        try {
            // When the sender has a registered class, every data entry plus "from" is copied into
            // an intent with the receive action, aimed at that class. Errors are printed and
            // ignored so that normal handling continues.
            Class clazz = mAdditionalGcmListenerServices.get(message.getFrom());
            if(clazz!=null) {

                Bundle bundle = new Bundle();
                for(Map.Entry<String,String> entry: message.getData().entrySet()){
                    bundle.putString(entry.getKey(),entry.getValue());
                }
                bundle.putString("from", message.getFrom());
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setAction("com.google.android.c2dm.intent.RECEIVE");
                intent.setComponent(new ComponentName(App.get(), clazz));

            }
        }catch(Throwable e){
           e.printStackTrace();
        }

            String msg = message.getData().get(EXTRA_MESSAGE);
            // Sound stays 1 when the entry is missing or not an integer. Only an explicit 0
            // chooses the silent channel.
            int sound=1;

            try{
                sound = Integer.parseInt(message.getData().get("sound"));
            }catch(Throwable e){}

            String mediaURL=null;
            try{
                mediaURL = message.getData().get("media-url");
            }catch(Throwable e){}


            // Fallback order for the text: the "message" entry, then getDefaultPushMsg (null
            // unless a subclass overrides it), then the "alert" field of the "apps" JSON. If every
            // step fails, msg stays null and no notification is built.
            if(msg==null || msg.length()==0 ){
                msg = getDefaultPushMsg();
            }
            if(msg==null) {
                // read the alert text of a silent push
                String appsJson = message.getData().get("apps");
                try {
                    JSONObject apps = new JSONObject(appsJson);
                    String alert = apps.optString("alert");
                    apps.optInt("content-available", 0);
                    msg = alert;
                } catch (Throwable e) {
                }
            }

			JSONObject action=getActionJSONObject(message.getData());

            boolean processedAction = processPushAction(message.getData());

            // This early return also skips notifyApplicationAboutPush.
            if(isApplicationActive()||processedAction){
               return;
            }
			
			if(msg!=null) {
		
			try{
                    String appname = getApplicationName(App.get());
                    // Example: app name "News" and msg "Hi" give the ticker "News: Hi". With a
                    // null app name the ticker is just "Hi".
                    String tickerText = appname!=null?appname+": "+msg:msg;
                    long when = System.currentTimeMillis();

                    Intent i = getStartupActivityIntent(App.get(),message.getData());
                    // Every data entry becomes an extra, so the launched activity can read the
                    // push fields.
                    for(Map.Entry<String,String> entry: message.getData().entrySet()){
						i.putExtra(entry.getKey(), entry.getValue());
					}
				
					i.putExtra(EXTRA_IS_PUSH_ORIGINATED_INTENT,true);
					i.putExtra(EXTRA_NOTIFICATION_DISPLAYED_TITLE,appname);
					i.putExtra(EXTRA_NOTIFICATION_DISPLAYED_MESSAGE,msg);

			// FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent. The fixed
			// request code means a tap always opens with the latest push's data.
			PendingIntent contentIntent =PendingIntent.getActivity(App.get(), -1,i ,PendingIntent.FLAG_UPDATE_CURRENT);

            String channelId = sound==0?getSilentAppNotificationChannelId():getDefaultAppNotificationChannelId();

            // A non-null action JSON is the only thing that selects the action id.
            final int notificationId = action==null?NOTIFICATION_ID:ACTION_PUSH_NOTIFICATION_ID;

            final NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(App.get(),channelId);
                    builder.setWhen(when);
                    builder.setAutoCancel(true);
			// With sound 0 the builder keeps only the default lights and clears the sound, which
			// matches the silent channel.
			if(sound==0){
                    builder.setDefaults(Notification.DEFAULT_LIGHTS);
				builder.setSound(null);
			}else{
				builder.setDefaults(Notification.DEFAULT_SOUND|
                        Notification.DEFAULT_VIBRATE|Notification.DEFAULT_LIGHTS);
			}

            builder.setTicker(tickerText);
            builder.setContentTitle(appname);
            builder.setContentText(msg);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
            builder.setContentIntent(contentIntent);
            builder.setSmallIcon(getPushNotificationIcon());

            if(mediaURL!=null && mediaURL.length()>0){

            // The notification is shown when the image loads, or with no picture when the load
            // fails or is cleared; it is keyed by URL, so the same URL reuses the cached image.
            Glide.with(App.get().getApplicationContext()).asBitmap().load(mediaURL).signature(new ObjectKey(mediaURL)).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(new CustomTarget<Bitmap>() {
                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                    displayNotification(builder.build(), notificationId);
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    displayNotification(builder.build(), notificationId);
                }

                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    // bigLargeIcon(null) hides the large icon in the expanded view, so the picture
                    // is not shown twice.
                    builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(resource).bigLargeIcon(null));
                    builder.setLargeIcon(resource);
                    displayNotification(builder.build(), notificationId);
                }
            });
            }else {
                displayNotification(builder.build(), notificationId);
            }

            } catch (Exception e) {
				Log.e(TAG, "Error showing push notification!", e);
			}
			}

            // Called whether or not a notification was shown, even with a null msg.
            notifyApplicationAboutPush(msg, message.getData());
	}

    /**
     * Depends on mNotificationManager, which onCreate sets.
     */
    private void displayNotification(Notification notification, int notificationId) {
        mNotificationManager.notify(notificationId, notification);
    }

    /**
     * On Android O and later the silent channel is created once per service instance and then
     * cached in mSilentChannel. On older versions the builder ignores the channel id, so a
     * placeholder is returned.
     */
    public String getSilentAppNotificationChannelId() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            if (mSilentChannel == null) {

            String channelId = "my_channel_02";
            CharSequence channelName = "Silent messages";
            String channelDescription = "Various messages including but not limited to information about: New edition available, special offers, app maintenance and technical information about this application";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            mSilentChannel = new NotificationChannel(channelId, channelName, importance);
            mSilentChannel.setDescription(channelDescription);
            mSilentChannel.enableLights(true);
            // No channel sound and no vibration, so a silent push stays quiet even where the
            // channel settings win over the builder.
            mSilentChannel.setSound(null, null);
            mSilentChannel.setShowBadge(false);
            mSilentChannel.enableVibration(false);

            mNotificationManager.createNotificationChannel(mSilentChannel);
        }
        return mSilentChannel.getId();
    }else{
            return "miscellaneous";
        }
    }

    public String getDefaultAppNotificationChannelId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

        if (mChannel == null) {

            String channelId = "my_channel_01";
            CharSequence channelName = "General messages";
            String channelDescription = "Various messages including but not limited to information about: New edition available, special offers, app maintenance and technical information about this application";
            // High importance lets these notifications appear as heads-up, unlike the silent
            // channel's default importance.
            int importance = NotificationManager.IMPORTANCE_HIGH;

            mChannel = new NotificationChannel(channelId, channelName, importance);
            mChannel.setDescription(channelDescription);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);

            mNotificationManager.createNotificationChannel(mChannel);
        }
        return mChannel.getId();
    }else{
            return "miscellaneous";
        }
    }

    /**
     * The intent always targets the subclass's main activity. When the "acction" JSON has a
     * "deeplink" string, the intent also gets ACTION_VIEW and that URI as data. optString with a
     * null fallback leaves the intent plain when the key is absent.
     */
    public Intent getStartupActivityIntent(Context context, Map<String, String> data) {
        Intent intent = new Intent(context, getMainActivityClass());

        JSONObject action = getActionJSONObject(data);
        if(action!=null){

            String deeplink = action.optString(ACTION_DEEPLINK,null);
            if(deeplink!=null){
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(deeplink));
            }
        }
        return intent;
    }


	@Override
	public void onCreate() {
        super.onCreate();
        // Must be set before any message is handled, because the channel getters and
        // displayNotification call it directly.
        mNotificationManager = (NotificationManager)getSystemService
                (Context.NOTIFICATION_SERVICE);

    }

    /**
     * A refreshed token goes through the same registration path as startService, so the push
     * server always holds the current token.
     */
    @Override
    public void onNewToken(String firebaseToken) {
        super.onNewToken(firebaseToken);
        if(PushManager.get()!=null) {
            PushManager.get().registerForPushes(firebaseToken);
        }
        App.get().onPushTokenReceived(firebaseToken);
    }
}
