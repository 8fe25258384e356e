/*
 * Holds one stock-check result: watched products, unfound IDs, the full catalog, check status and
 * history. The derived counts are recomputed from these lists on each read.
 */
package com.valtevia.jarvis

data class Snapshot(
    val watchIds: List<String>,
    val watched: List<Product>,
    val missingIds: List<String>,
    val products: List<Product>,
    val catalogSize: Int,
    val checkedAtCn: String?,
    val lastSuccessCn: String?,
    val failures: Int,
    val ok: Boolean,
    val serverError: String?,
    val history: List<Change>,
    val fromCache: Boolean = false,
    val hasData: Boolean = false,
) {
    /**
     * Together, the two watched counts always equal watched.size.
     */
    val inStockCount: Int get() = watched.count { it.inStock }
    val outOfStockCount: Int get() = watched.count { !it.inStock }
    val catalogInStock: Int get() = products.count { it.inStock }
}
