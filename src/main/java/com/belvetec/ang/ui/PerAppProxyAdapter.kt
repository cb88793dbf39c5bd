/*
 * Shows one row per AppItem with its icon, label and package name, and sets the checkbox from
 * selected. A tap flips the checkbox and calls onToggle with the new state. The adapter never
 * writes to selected itself, so the caller has to update that set, or a rebound row goes back to
 * its old state.
 */
package com.belvetec.ang.ui

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.garvilor.R

/** One installed app of the per-app proxy list. */
class AppItem(val packageName: String, val label: String, val icon: Drawable)

/**
 * Rows of the per-app proxy list; a tap on a row flips its checkbox and reports the package.
 */
class PerAppProxyAdapter(
    private val apps: List<AppItem>,
    private val selected: Set<String>,
    private val onToggle: (packageName: String, checked: Boolean) -> Unit
) : RecyclerView.Adapter<PerAppProxyAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = ViewCompat.requireViewById(view, R.id.app_icon)
        val name: TextView = ViewCompat.requireViewById(view, R.id.app_name)
        val packageName: TextView = ViewCompat.requireViewById(view, R.id.app_package)
        val checkBox: CheckBox = ViewCompat.requireViewById(view, R.id.app_check)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_recycler_bypass_list, parent, false))

    override fun getItemCount(): Int = apps.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val app = apps[position]
        holder.icon.setImageDrawable(app.icon)
        holder.name.text = app.label
        holder.packageName.text = app.packageName
        // Set on every bind, since a recycled holder still shows the state of the row it held
        // before.
        holder.checkBox.isChecked = selected.contains(app.packageName)
        // Replaced on every bind so the listener refers to this row's app, not one the holder
        // showed earlier.
        holder.itemView.setOnClickListener {
            holder.checkBox.isChecked = !holder.checkBox.isChecked
            // Reports the state after the flip.
            onToggle(app.packageName, holder.checkBox.isChecked)
        }
    }
}
