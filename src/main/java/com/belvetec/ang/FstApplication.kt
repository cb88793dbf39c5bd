/*
 * Sets up process-wide state at app start. attachBaseContext stores the singleton and runs the
 * cache, ID and logging setup before onCreate. onCreate then initializes MMKV storage, night mode,
 * a manually configured WorkManager, toast placement and a lifecycle callback for language
 * handling.
 */
package com.belvetec.ang

import android.content.Context
import android.view.Gravity
import androidx.multidex.MultiDexApplication
import androidx.work.Configuration
import androidx.work.WorkManager
import com.garvilor.BuildConfig
import cn.com.garvilor.param.CacheObject
import cn.com.garvilor.utils.AstarUtility
import cn.com.garvilor.utils.MultiLanguageUtils
import com.tencent.mmkv.MMKV
import com.belvetec.ang.handler.SettingsManager
import es.dmoral.toasty.Toasty

class FstApplication : MultiDexApplication(), Configuration.Provider{
    companion object {
        lateinit var application: FstApplication
    }
    /**
     * The manual WorkManager.initialize call in onCreate reads this configuration, whose default
     * process name is the application ID with ":bg" appended.
     */
    override val workManagerConfiguration: Configuration = Configuration.Builder()
        .setDefaultProcessName("${BuildConfig.APPLICATION_ID}:bg")
        .build()
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        application = this
        CacheObject.getInstance().initCache(this)
        AstarUtility.getUUID()
        AstarUtility.startLogHelper()
    }

    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        SettingsManager.setNightMode()
        WorkManager.initialize(this, workManagerConfiguration)
        Toasty.Config.getInstance().setGravity(Gravity.BOTTOM, 0, 200).apply()
        registerActivityLifecycleCallbacks(MultiLanguageUtils.callbacks)

    }

}
