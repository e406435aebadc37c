/*
 * Sets up the process at startup and tracks whether any activity is on screen. onCreate starts
 * GrowingIO with the manifest CHANNEL value, publishes the singleton, sets the default Realm
 * configuration and registers itself for activity lifecycle callbacks. A counter rises when an
 * activity starts and falls when one stops. When it rises from zero, the app sets up the cookie
 * store, flags itself as foreground and starts SocketService if the user is logged in and the
 * service is not enabled. When it drops back to zero, the foreground flag is cleared.
 */
package pelritec.shimo.shimowendang;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import pelritec.shimo.Core.Service.SocketService;
import pelritec.shimo.Core.hash.Logger;
import pelritec.shimo.Core.socket.HttpManager;

import com.growingio.android.sdk.collection.Configuration;
import com.growingio.android.sdk.collection.GrowingIO;

import io.realm.RealmConfiguration;
import io.realm.Realm;

public class ShiMoApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Null until onCreate assigns it. SettingAdapter reads resources and preferences through it.
     */
    public static ShiMoApplication instance;
    /**
     * Number of started and not yet stopped activities. It is only touched from lifecycle
     * callbacks, which run on the main thread.
     */
    private int activityCount = 0;

    public static ShiMoApplication getInstance() {
        return instance;
    }

    /**
     * Returns null when the package lookup fails or the key is absent from the manifest meta-data.
     */
    private String getMetaDataString(String key) {
        String value = null;

        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            value = info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return value;
    }

    private void initRealm() {
        // When the model classes' schema changes, the stored Realm file is deleted instead of
        // migrated, so locally cached data is lost.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder(this).deleteRealmIfMigrationNeeded().name("shiMoWenDang.realm").build());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        String channel = getMetaDataString("CHANNEL");
        GrowingIO.startWithConfiguration(this, new Configuration()
                .useID()
                .trackAllFragments()
                .setChannel(channel)
        );
        Logger.info("guan", "channel:" + channel);

        // Set after the analytics start, so code reached from that call would still see a null
        // getInstance().
        instance = this;
        initRealm();
        Logger.info("app onCreate", "shimo wendang app oncreate");
        // Registers for the callbacks below, which maintain activityCount.
        registerActivityLifecycleCallbacks(this);

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Logger.info("onActivityCreated", "activity = " + activity.toString());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.info("onActivityStarted", "activity = " + activity.toString());

        // A zero count on start means the app is coming to the foreground. Example: A starts (0 to
        // 1, foreground), B starts (1 to 2), then A stops (2 to 1). The next activity starts
        // before the previous one stops, so switching between them never reaches zero.
        if (activityCount == 0) {
            Logger.info("app", "app 进入前台");
            HttpManager.setupCookieStore();
            // 将是否前台的标志位设为true
            AppSettings.TokenStore.setAppStatus(true);

            // Starts the socket service only for a logged-in user whose service flag is not
            // already set.
            if (!AppSettings.TokenStore.isServiceEnabled() && AppSettings.TokenStore.isLoggedIn()) {
                startService(new Intent(this, SocketService.class));
            }
        }

        activityCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.info("onActivityStopped", "activity" + activity.toString());

        // 开启的Activity数量减1
        activityCount--;

        // Zero means no started activity remains, so the app has gone to the background.
        if (activityCount == 0) {
            Logger.info("app", "app 进入后台");
            // 此时应用进入后台，将是否前台的标志位设为false
            AppSettings.TokenStore.setAppStatus(false);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.info("onActivityDestroyed", "activity" + activity.toString());
    }

    @Override
    public void onTerminate() {
        Logger.info("app", "terminate");
        // On production devices the system kills the process without calling onTerminate, so this
        // runs only in emulated environments.
        super.onTerminate();
    }
}
