/*
 * Fills the summary card from a Snapshot. It shows the watched, in-stock and out-of-stock counts,
 * the catalog in-stock ratio, and a note built from the success time, failure streak and cache
 * flag.
 */
package com.valtevia.jarvis

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/** Summary card. */
class SummaryVH(v: View) : RecyclerView.ViewHolder(v) {
    private val watched: TextView = v.findViewById(R.id.sWatched)
    private val inStock: TextView = v.findViewById(R.id.sInStock)
    private val outStock: TextView = v.findViewById(R.id.sOutStock)
    private val catalog: TextView = v.findViewById(R.id.sCatalog)
    private val note: TextView = v.findViewById(R.id.sNote)

    fun bind(s: Snapshot) {
        watched.text = s.watched.size.toString()
        inStock.text = s.inStockCount.toString()
        // Hex ARGB literals above Int.MAX_VALUE are Long, so toInt() is required. The colour
        // changes once any watched item is in stock.
        inStock.setTextColor(if (s.inStockCount > 0) 0xFF16A34A.toInt() else 0xFF6B7280.toInt())
        outStock.text = s.outOfStockCount.toString()
        // For example, 3 in stock out of 40 catalog items shows "3/40".
        catalog.text = "${s.catalogInStock}/${s.catalogSize}"

        val parts = mutableListOf<String>()
        s.lastSuccessCn?.let { parts += "上次成功 $it" }
        if (s.failures > 0) parts += "连续失败 ${s.failures} 次"
        if (s.fromCache) parts += "离线缓存"
        // Only the parts that are present are joined, and a dash stands in when there are none.
        note.text = if (parts.isEmpty()) "—" else parts.joinToString(" · ")
    }
}
