/*
 * Fills one product row of a RecyclerView from a Product, or only from an id when the product is
 * null. The adapter supplies the two callbacks. bind rewires both buttons and resets text, colours
 * and visibility on every call. This matters because view holders are recycled and would otherwise
 * keep state from an earlier row.
 */
package com.valtevia.jarvis

import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ProductVH(
  v: View,
  private val onAction: (Product) -> Unit,
  private val onOpen: () -> Unit,
) : RecyclerView.ViewHolder(v) {
  private val chip: TextView = v.findViewById(R.id.pChip)
  private val idText: TextView = v.findViewById(R.id.pId)
  private val price: TextView = v.findViewById(R.id.pPrice)
  private val name: TextView = v.findViewById(R.id.pName)
  private val jp: TextView = v.findViewById(R.id.pJp)
  private val notes: TextView = v.findViewById(R.id.pNotes)
  private val btnAction: Button = v.findViewById(R.id.btnAction)
  private val btnOpen: Button = v.findViewById(R.id.btnOpen)

  /** isWatchRow: 关注区的行(按钮显示"移除");watched:目录行是否已关注(按钮显示"已关注") */
  fun bind(p: Product?, pid: String, isWatchRow: Boolean, watched: Boolean) {
    idText.text = "#$pid"
    // A null product gives a placeholder row. The follow button still sends a stub Product that
    // carries only pid, so the callback can act on the id alone.
    if (p == null) {
      chip.text = "未收录"
      chip.setBackgroundColor(0xFFF1F2F4.toInt())
      chip.setTextColor(0xFF6B7280.toInt())
      name.text = "（类目页里没有这个货号）"
      // The typeface is reset here because a recycled holder may still show bold text from an
      // in-stock row.
      name.setTypeface(null, Typeface.NORMAL)
      jp.text = ""
      price.text = "—"
      notes.text = "可能已下架或改号"
      notes.visibility = View.VISIBLE
      btnAction.text = if (watched) "已关注" else "+ 关注"
      btnAction.isEnabled = !watched
      btnAction.setOnClickListener {
        onAction(Product(pid, "", "", null, false, null, null, false, false))
      }
      btnOpen.setOnClickListener { onOpen() }
      return
    }

    if (p.inStock) {
      chip.text = "有货"
      chip.setBackgroundColor(0xFFE8F7EE.toInt())
      chip.setTextColor(0xFF16A34A.toInt())
    } else {
      chip.text = "缺货"
      chip.setBackgroundColor(0xFFF1F2F4.toInt())
      chip.setTextColor(0xFF6B7280.toInt())
    }
    name.text = p.name.ifEmpty { "（无名称）" }
    name.setTypeface(null, if (p.inStock) Typeface.BOLD else Typeface.NORMAL)
    jp.text = p.jp
    jp.visibility = if (p.jp.isEmpty()) View.GONE else View.VISIBLE
    price.text = p.price?.let { "$it 日元" } ?: "—"

    // Tags are joined with a middle dot. For example, a limit of 2 plus withPaper gives "限购2包 ·
    // 带纸". With no tags, the notes line is hidden.
    val tags = mutableListOf<String>()
    p.limit?.let { tags += "限购${it}包" }
    if (p.withPaper) tags += "带纸"
    p.soldOutNote?.let { tags += it }
    if (p.noCartonFree) tags += "无整大包免服务费"
    notes.text = tags.joinToString(" · ")
    notes.visibility = if (tags.isEmpty()) View.GONE else View.VISIBLE

    // Watch rows always allow removal. Catalog rows disable the button once the item is watched,
    // so onAction fires only for unwatched items.
    if (isWatchRow) {
      btnAction.text = "移除"
      btnAction.isEnabled = true
      btnAction.setOnClickListener { onAction(p) }
    } else {
      btnAction.text = if (watched) "已关注" else "+ 关注"
      btnAction.isEnabled = !watched
      btnAction.setOnClickListener { onAction(p) }
    }
    btnOpen.setOnClickListener { onOpen() }
  }
}
