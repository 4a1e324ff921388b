package com.obnomex.epaper;

import android.content.Context;

import com.obnomex.p4p.App;
import com.obnomex.pushlib.PushService;

import org.json.JSONObject;

import java.util.Map;

/**
 * The e-paper apps' push service: notifications open the main activity, none is shown while it is
 * in front.
 */
public class BaseGCMIntentService extends PushService {

    @Override
    public boolean isApplicationActive() {
        return MainActivity.isActive();
    }

    @Override
    public int getApplicationIcon() {
        return R.drawable.push_icon;
    }

    @Override
    public int getPushNotificationIcon() {
        return R.drawable.push_icon;
    }

    @Override
    public Class<?> getMainActivityClass() {
        return MainActivity.class;
    }

    @Override
    public String getApplicationName(Context context) {
        return context.getString(R.string.app_name);
    }

    /**
     * A push announcing new content ("content-available": 1 under "apps") makes the app load its
     * content again.
     */
    @Override
    public void notifyApplicationAboutPush(String msg, Map<String, String> data) {
        boolean contentAvailable = false;
        try {
            contentAvailable = new JSONObject(data.get("apps")).optInt("content-available", 0) == 1;
        } catch (Throwable e) {
        }
        if (shouldReloadContent(contentAvailable)) {
            App.get().reloadContent();
        }
    }

    @Override
    public boolean shouldReloadContent(boolean reloadContent) {
        return reloadContent;
    }
}
