/*
 * Holds a list of Items, each with four string fields, and a total_count that starts at zero.
 */
package money.funpay.client.model

class Transaction() {
    var items : ArrayList<Items> = ArrayList()
    var total_count: Int = 0

    class Items(
        var id: String = "",
        var name: String = "",
        var quantity: String = "",
        var created_at: String = "")
}
