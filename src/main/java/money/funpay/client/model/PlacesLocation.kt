/*
 * Holds a page of places plus total_count; places is nullable, so a null in the JSON leaves it
 * null.
 */
package money.funpay.client.model

class PlacesLocation {
    var total_count: Int = 0
    var places: ArrayList<Places>? = ArrayList()
}
