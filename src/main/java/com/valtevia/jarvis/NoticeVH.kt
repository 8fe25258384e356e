/*
 * Shows a notice's text with a background and text colour pair picked by level: 2 and 1 each have
 * their own pair, and any other level shares a third.
 */
package com.valtevia.jarvis

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class NoticeVH(v: View) : RecyclerView.ViewHolder(v) {
    private val text: TextView = v.findViewById(R.id.noticeText)
    fun bind(r: Row.Notice) {
        text.text = r.text
        val (bg, fg) = when (r.level) {
            2 -> 0xFFFEF2F2.toInt() to 0xFFB91C1C.toInt()
            1 -> 0xFFFFFBEB.toInt() to 0xFF92400E.toInt()
            else -> 0xFFEFF6FF.toInt() to 0xFF1D4ED8.toInt()
        }
        text.setBackgroundColor(bg)
        text.setTextColor(fg)
    }
}
