/*
 * Chooses the app's display locale and applies it to a context's Resources. The choice is stored
 * as language and country strings under "manyLang" and "langCountry" in CacheObject, where empty
 * values mean following the system. changeLanguage saves and applies a choice. attachBaseContext
 * and the activity-created callback reapply the saved choice. setConfiguration sets the
 * application resources to the system's preferred locale regardless of what is saved.
 */
package cn.com.garvilor.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import cn.com.garvilor.param.CacheObject;

import com.garvilor.R;

import java.util.Locale;

public class MultiLanguageUtils {

    /**
     * change app language
     *
     * @param context  context
     * @param language language flag
     * @param country  country flag
     */
    public static void changeLanguage(Context context, String language, String country) {

        // Clearing the keys leaves the current resources as they are. The system language is
        // applied the next time attachBaseContext runs.
        if (TextUtils.isEmpty(language) && TextUtils.isEmpty(country)) {
            //set system language as default
            CacheObject.getInstance().putString("manyLang", "");
            CacheObject.getInstance().putString("langCountry", "");

        } else {
            // If only one part is given, for example "en" with an empty country, it is applied
            // now, but attachBaseContext later treats the saved pair as unset and falls back to
            // the system language.
            Locale curLanguage = new Locale(language, country);
            setAppLanguage(context, curLanguage);
            saveLanguageSetting(context, curLanguage);
        }
    }

    private static void setAppLanguage(Context context, Locale locale) {

        Resources resources = context.getResources();//获取res资源对象
        DisplayMetrics metrics = resources.getDisplayMetrics();//获取屏幕信息
        Configuration configuration = resources.getConfiguration();//获取当前配置

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On N and above, both the primary locale and a one-entry locale list are set, so
            // resource lookup uses only this locale.
            configuration.setLocale(locale);
            LocaleList localeList = ApiHelper.createLocaleList(new Locale[]{locale});
            configuration.setLocales(localeList);
            context.createConfigurationContext(configuration);
            resources.updateConfiguration(configuration, metrics);//语言更换生效的代码!
        } else {
            configuration.setLocale(locale);
            resources.updateConfiguration(configuration, metrics);//语言更换生效的代码!
        }
    }

    /**
     * apply the saved language, or the system language if none is saved
     *
     * @param context context
     */
    public static void attachBaseContext(Context context) {
        try {
            // Both keys are read on each call, so a choice saved by changeLanguage takes effect
            // for the next context passed in.
            String manyLang = CacheObject.getInstance().getString("manyLang", "");
            String langCountry = CacheObject.getInstance().getString("langCountry", "");
            Locale appLocale;
            // The system language is used if either key is empty, not only when both are.
            if (TextUtils.isEmpty(manyLang) || TextUtils.isEmpty(langCountry)) {
                //get system language
                LocaleListCompat sysLocale_list = getSystemLanguage();
                appLocale = new Locale(sysLocale_list.get(0).getLanguage(), sysLocale_list.get(0).getCountry());
            } else {
                appLocale = new Locale(manyLang, langCountry);
            }

            setAppLanguage(context, appLocale);
        } catch (Exception ex) {
            // A failure is shown to the user in a message dialog instead of being thrown to the
            // caller.
            AstarUtility.showExMessageDialog(context, context.getResources().getString(R.string.ex_lang_mess)+"： "+ex.getMessage());
        }
    }

    /**
     * check app locale is same with setting app locale
     *
     * @param context context
     */
    public static boolean isSameWithSetting(Context context) {
        // Compares the first locale of the context's resources with the saved strings. Example:
        // saved "zh" and "CN" against resources in zh_CN gives true. With nothing saved, the
        // result is false unless the current locale has an empty language and country.
        Locale appLocale = getAppLocale(context);
        String language = appLocale.getLanguage();
        String country = appLocale.getCountry();
        String manyLang = CacheObject.getInstance().getString("manyLang", "");
        String langCountry = CacheObject.getInstance().getString("langCountry", "");

        return (language.equals(manyLang) && country.equals(langCountry));
    }

    /**
     * save language setting
     *
     * @param context context
     * @param locale  language
     */
    public static void saveLanguageSetting(Context context, Locale locale) {
        CacheObject.getInstance().putString("manyLang", locale.getLanguage());
        CacheObject.getInstance().putString("langCountry", locale.getCountry());
    }

    /**
     * get app current language
     *
     * @param context context
     */
    public static Locale getAppLocale(Context context) {
        Resources resources = context.getResources();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = resources.getConfiguration().getLocales();
            // The first entry is the one setAppLanguage puts in place.
            return localeList.get(0);
        } else {
            return resources.getConfiguration().locale;
        }
    }

    /**
     * get system language
     */
    public static LocaleListCompat getSystemLanguage() {
        return ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
    }

    public static void setConfiguration(Context context) {
        // A null context is ignored.
        if (context == null) {
            return;
        }

        Context applicationContext = context.getApplicationContext();
        // The saved choice is not consulted here; the application resources always get the
        // system's preferred locale.
        Locale preferredLocale = getSysPreferredLocale();
        Configuration configuration = applicationContext.getResources().getConfiguration();
        configuration.setLocale(preferredLocale);
        Resources resources = applicationContext.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        resources.updateConfiguration(configuration, displayMetrics);
    }

    /**
     * Takes effect only when registered through Application.registerActivityLifecycleCallbacks.
     * Only onActivityCreated does anything.
     */
    public static android.app.Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            // When a choice is saved and the new activity's resources differ from it, the choice
            // is reapplied. With nothing saved, the activity keeps whatever locale its resources
            // already have.
            String manyLang = CacheObject.getInstance().getString("manyLang", "");
            String langCountry = CacheObject.getInstance().getString("langCountry", "");
            //判断多语言是否为空，不为空则进行赋值
            if (!TextUtils.isEmpty(manyLang) && !TextUtils.isEmpty(langCountry)) {
                //如果多语言不是同一种语言，则进行变更，否则进行忽略
                if (!MultiLanguageUtils.isSameWithSetting(activity)) {
                    Locale appLocale = new Locale(manyLang, langCountry);
                    //变更多语言
                    MultiLanguageUtils.setAppLanguage(activity, appLocale);
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };


    public static Locale getSysPreferredLocale() {
        Locale preferredLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On N and above, this takes the first entry of the user's locale list; below that, it
            // uses the single JVM default.
            preferredLocale = LocaleList.getDefault().get(0);
        } else {
            preferredLocale = Locale.getDefault();
        }
        return preferredLocale;
    }

}
