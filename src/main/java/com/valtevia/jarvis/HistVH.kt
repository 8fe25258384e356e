/*
 * Binds one Change to a history row: the timestamp goes through RibenAdapter.fmtTime, and the text
 * is either a price-change line or a stock transition line, coloured by the result.
 */
package com.valtevia.jarvis

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class HistVH(v: View) : RecyclerView.ViewHolder(v) {
    private val time: TextView = v.findViewById(R.id.hTime)
    private val text: TextView = v.findViewById(R.id.hText)

    fun bind(c: Change) {
        time.text = RibenAdapter.fmtTime(c.ts)
        val desc = if (c.isPriceChange) {
            "调价：${c.name}  ${c.price ?: "?"} 日元"
        } else {
            // Only true counts as in stock, so a null from or to shows as out of stock.
            val a = if (c.from == true) "有货" else "缺货"
            val b = if (c.to == true) "有货" else "缺货"
            "${c.name}  $a → $b"
        }
        text.text = desc
        // 上架(有货)用绿，其余用深灰
        val color = if (c.to == true && !c.isPriceChange) 0xFF16A34A.toInt() else 0xFF1F2937.toInt()
        text.setTextColor(color)
    }
}
