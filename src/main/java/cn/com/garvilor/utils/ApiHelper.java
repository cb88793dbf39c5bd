/*
 * Thin static wrappers that each forward one call to an Android framework API (notification
 * channels, quick-settings tiles, VPN underlying networks, locale lists, permission rationale).
 * Callers such as MultiLanguageUtils reach these APIs through one place. No method adds checks or
 * logic of its own.
 */
package cn.com.garvilor.utils;

import android.app.NotificationChannel;
import android.content.Context;
import android.net.Network;
import android.os.LocaleList;
import android.service.quicksettings.Tile;

import com.belvetec.ang.FstMainActivity;
import com.belvetec.ang.service.QSTileService;
import com.belvetec.ang.service.V2RayVpnService;

import java.util.Locale;

public final class ApiHelper {
    public static NotificationChannel createNotificationChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    public static Tile getQsTile(QSTileService service) {
        return service.getQsTile();
    }

    public static String getString(QSTileService service, int id) {
        return service.getString(id);
    }

    /**
     * Returns the framework's result unchanged. Passing null to setUnderlyingNetworks makes the
     * VPN follow the system default network.
     */
    public static boolean setNetworks(V2RayVpnService service, Network[] networks) {
        return service.setUnderlyingNetworks(networks);
    }

    /**
     * The LocaleList constructor accepts an empty array but throws IllegalArgumentException if the
     * array holds the same locale twice.
     */
    public static LocaleList createLocaleList(Locale[] list) {
        return new LocaleList(list);
    }

    public static Context getAppContext(QSTileService service) {
        return service.getApplicationContext();
    }
    public static boolean shouldShowRationale(FstMainActivity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
