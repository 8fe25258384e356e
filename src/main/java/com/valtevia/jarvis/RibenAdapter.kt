/*
 * Shows a flat list of Row values in a RecyclerView, mapping each Row subtype to a view type, a
 * layout and a holder. submit replaces the whole list and redraws every row. Watch and Catalog
 * rows share ProductVH, which receives the adapter's callbacks. getItemViewType and
 * onCreateViewHolder must agree, or the casts in onBindViewHolder fail.
 */
package com.valtevia.jarvis

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class RibenAdapter(
  private val onAction: (Product) -> Unit,
  private val onOpen: () -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  private val rows = mutableListOf<Row>()

  fun submit(list: List<Row>) { rows.clear(); rows += list; notifyDataSetChanged() }

  override fun getItemCount() = rows.size

  override fun getItemViewType(position: Int) = when (rows[position]) {
    is Row.Summary -> T_SUMMARY
    is Row.Section -> T_SECTION
    is Row.Notice -> T_NOTICE
    is Row.Watch, is Row.Catalog -> T_PRODUCT
    is Row.Hist -> T_HIST
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val inf = LayoutInflater.from(parent.context)
    return when (viewType) {
      T_SUMMARY -> SummaryVH(inf.inflate(R.layout.item_summary, parent, false))
      T_SECTION -> SectionVH(inf.inflate(R.layout.item_section, parent, false))
      T_NOTICE -> NoticeVH(inf.inflate(R.layout.item_notice, parent, false))
      T_HIST -> HistVH(inf.inflate(R.layout.item_history, parent, false))
      else -> ProductVH(inf.inflate(R.layout.item_product, parent, false), onAction, onOpen)
    }
  }

  /**
   * Watch rows pass their own id and are never marked watched. Catalog rows use the product's id
   * and the row's watched flag.
   */
  override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
    when (val row = rows[position]) {
      is Row.Summary -> (h as SummaryVH).bind(row.snap)
      is Row.Section -> (h as SectionVH).bind(row)
      is Row.Notice -> (h as NoticeVH).bind(row)
      is Row.Hist -> (h as HistVH).bind(row.change)
      is Row.Watch -> (h as ProductVH).bind(row.product, row.id, true, false)
      is Row.Catalog -> (h as ProductVH).bind(row.product, row.product.id, false, row.watched)
    }
  }

  companion object {
    private const val T_SUMMARY = 0
    private const val T_SECTION = 1
    private const val T_NOTICE = 2
    private const val T_PRODUCT = 3
    private const val T_HIST = 4

    private val CN = TimeZone.getTimeZone("Asia/Shanghai")
    /**
     * Formats epoch milliseconds in Shanghai time. For example, 0 gives "01-01 08:00". Each call
     * builds its own SimpleDateFormat, so no instance of that non-thread-safe class is shared.
     */
    fun fmtTime(ms: Long): String =
      SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
        .apply { timeZone = CN }.format(Date(ms))
  }
}
