package com.belvetec.ang.ui

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import cn.com.garvilor.base.BaseAppCompatActivity
import cn.com.garvilor.param.CacheObject
import cn.com.garvilor.param.TempCacheObject
import cn.com.garvilor.utils.AstarUtility
import com.belvetec.ang.AppConfig
import com.belvetec.ang.handler.MmkvManager
import com.garvilor.R
import com.garvilor.databinding.ActivityBypassListBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Per-app proxy: a switch turns the mode on, and the checked apps are the ones sent through the
 * VPN. Leaving after a change asks the user screen to go back to the main screen, which restarts
 * a running connection with the new set.
 */
class PerAppProxyActivity : BaseAppCompatActivity() {

    private lateinit var binding: ActivityBypassListBinding

    /**
     * Runs on the main thread with its own Job. It is cancelled in onDestroy, so a load still
     * running never touches the views of a destroyed screen.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    /**
     * Read once when the screen is created. It is a mutable copy, so toggling never changes the
     * set the store handed out.
     */
    private val selected: MutableSet<String> =
        MmkvManager.decodeSettingsStringSet(AppConfig.PREF_PER_APP_PROXY_SET)?.toMutableSet() ?: mutableSetOf()

    /** true once the switch or the app set was changed */
    private var changed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBypassListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.let {
            it.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
            it.setCustomView(R.layout.line_title_layout)
            ViewCompat.requireViewById<TextView>(it.customView, R.id.display_title).text = getString(R.string.title_pref_per_app_proxy)
            it.setHomeButtonEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowCustomEnabled(true)
        }
        AstarUtility.forceDisableEdgeToEdge(window, this)

        binding.switchPerAppProxy.isChecked = MmkvManager.decodeSettingsBool(AppConfig.PREF_PER_APP_PROXY, false)
        // Set after the stored value is applied, so that first assignment does not count as a
        // change.
        binding.switchPerAppProxy.setOnCheckedChangeListener { _, isChecked ->
            MmkvManager.encodeSettings(AppConfig.PREF_PER_APP_PROXY, isChecked)
            changed = true
        }
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        loadApps()
    }

    /** Lists the installed apps off the main thread: chosen ones first, then by label. */
    private fun loadApps() {
        binding.pbWaiting.visibility = View.VISIBLE
        scope.launch {
            val apps = withContext(Dispatchers.IO) {
                packageManager.getInstalledApplications(0)
                    .filter { it.packageName != packageName }
                    .map { AppItem(it.packageName, it.loadLabel(packageManager).toString(), it.loadIcon(packageManager)) }
                    .sortedWith(compareBy<AppItem>({ !selected.contains(it.packageName) }, { it.label.lowercase() }))
            }
            // The adapter reads this same set, so rows bound later show the new state. Each tap
            // stores the whole set at once.
            binding.recyclerView.adapter = PerAppProxyAdapter(apps, selected) { pkg, checked ->
                if (checked) selected.add(pkg) else selected.remove(pkg)
                // A copy, so the stored set is never the one changed afterwards.
                MmkvManager.encodeSettings(AppConfig.PREF_PER_APP_PROXY_SET, HashSet(selected))
                changed = true
            }
            binding.pbWaiting.visibility = View.GONE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** Every way out (up, back, finish) passes here. */
    override fun finish() {
        // Without a change nothing is flagged and no connection is restarted.
        if (changed) {
            CacheObject.getInstance().putInt("isChangeRoute", 1)
            TempCacheObject.isRefreshUserPage = true
        }
        super.finish()
    }

    override fun onDestroy() {
        // Cancelled first so the load's result is dropped instead of applied.
        scope.cancel()
        super.onDestroy()
    }
}
