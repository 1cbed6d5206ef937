/*
 * Shows a list of ThreatItem records as item_threat rows in a RecyclerView, with the threat, file
 * name, original path plus quarantine time, and state. The two row buttons only call the onRestore
 * and onDelete callbacks supplied by the owner, which does the actual work. The adapter never
 * changes its own list, so after acting the owner must pass the new list to update for rows to
 * change.
 */
package net.weldevo.android

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ThreatAdapter(
    private var items: List<ThreatItem>,
    private val onRestore: (ThreatItem) -> Unit,
    private val onDelete: (ThreatItem) -> Unit,
) : RecyclerView.Adapter<ThreatAdapter.VH>() {

    /**
     * Swaps in the whole list and redraws every row, with no per-item diff.
     */
    fun update(items: List<ThreatItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tvThreat: TextView = v.findViewById(R.id.tvThreatName)
        val tvFile: TextView = v.findViewById(R.id.tvFileName)
        val tvPath: TextView = v.findViewById(R.id.tvPath)
        val tvState: TextView = v.findViewById(R.id.tvState)
        val btnRestore: Button = v.findViewById(R.id.btnRestore)
        val btnDelete: Button = v.findViewById(R.id.btnDelete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_threat, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(h: VH, position: Int) {
        val t = items[position]
        val ctx = h.itemView.context
        h.tvThreat.text = t.threat
        h.tvFile.text = t.displayName
        h.tvPath.text = t.originalPath + "\n" +
            SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US)
                .format(Date(t.quarantinedAt))
        h.tvState.text = if (t.quarantined) ctx.getString(R.string.quarantined)
            else ctx.getString(R.string.found_not_moved)

        // Restore is only offered for quarantined files.
        h.btnRestore.visibility =
            if (t.quarantined && t.kind == "file") View.VISIBLE else View.GONE
        // An apk row relabels this button as uninstall, but the click still goes to the same
        // onDelete callback.
        h.btnDelete.text = if (t.kind == "apk")
            ctx.getString(R.string.uninstall_app) else ctx.getString(R.string.delete)
        h.btnRestore.setOnClickListener { onRestore(t) }
        h.btnDelete.setOnClickListener { onDelete(t) }
    }
}
