/*
 * Sealed set of list row kinds, each carrying only the data its row needs, from section headers to
 * history entries.
 */
package com.valtevia.jarvis

sealed class Row {
    data class Section(val title: String, val hint: String?) : Row()
    data class Summary(val snap: Snapshot) : Row()
    data class Notice(val text: String, val level: Int) : Row()
    data class Watch(val product: Product?, val id: String) : Row()
    data class Catalog(val product: Product, val watched: Boolean) : Row()
    data class Hist(val change: Change) : Row()
}
