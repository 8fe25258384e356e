/*
 * Holds a section row's title and hint views, looked up once at construction; bind fills them on
 * each reuse.
 */
package com.valtevia.jarvis

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class SectionVH(v: View) : RecyclerView.ViewHolder(v) {
    private val title: TextView = v.findViewById(R.id.secTitle)
    private val hint: TextView = v.findViewById(R.id.secHint)

    fun bind(r: Row.Section) {
        title.text = r.title
        hint.text = r.hint ?: ""
        // GONE, not empty text, so a missing hint takes no space in the row.
        hint.visibility = if (r.hint.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
