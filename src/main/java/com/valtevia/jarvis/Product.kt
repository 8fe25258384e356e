/*
 * Holds one item's display data; a null price, limit or note means it is absent.
 */
package com.valtevia.jarvis

data class Product(
  val id: String,
  val name: String,
  val jp: String,
  val price: Int?,
  val inStock: Boolean,
  val limit: Int?,
  val soldOutNote: String?,
  val withPaper: Boolean,
  val noCartonFree: Boolean,
)
