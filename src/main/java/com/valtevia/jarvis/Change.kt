package com.valtevia.jarvis

/** 商品变化事件 */
data class Change(
    val ts: Long,
    val id: String,
    val name: String,
    val price: Int?,          // 调价时的新售价
    val from: Boolean?,       // 上架/下架：原来是否有货
    val to: Boolean?,
    val isPriceChange: Boolean,  // true=调价, false=上/下架
)
