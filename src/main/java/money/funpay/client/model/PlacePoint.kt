/*
 * One point returned in lists by getPlacePoints and getPlacePointsWithMe, with coordinates,
 * address, phones and a balance.
 */
package money.funpay.client.model

class PlacePoint {
    var balance: Int = 0
    var id: Long = 0
    var lat: Double = 0.0
    var lng: Double = 0.0
    var name: String = ""
    val type: String = ""
    val type_name: String = ""
    var city: String = ""
    var address: String = ""
    var phone: List<String> = ArrayList()
}
