package featurelist

/**
 * The features a feature-list screen can show, in display order.
 */
interface ItemSource {
    fun getItems(): List<String>
}
