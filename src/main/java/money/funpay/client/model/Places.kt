/*
 * A place as parsed from the places and places/{id} responses, with its addresses, hashtags, rules
 * and Info.
 */
package money.funpay.client.model

class Places {
    var balance: Int = 0
    var discount: Int = 0
    var exchange: Double = 0.0
    var id: Long = 0
    var name: String = ""
    var addresses: ArrayList<Addresses> = ArrayList()
    var image: String = ""
    var bgr: String = ""
    var currency: String = ""
    val type_name: String = ""
    val type: String = ""
    var hashtags: ArrayList<String> = ArrayList()
    var rules_list: ArrayList<String> = ArrayList()
    val info: Info = Info()
    var isHeader: Boolean = false

    /**
     * Besides the no-arg constructor used by Gson, a place can be made with only a name, or as a
     * header row; the other fields then keep their empty defaults.
     */
    constructor()

    constructor(name: String) {
        this.name = name
    }

    constructor(isHeader: Boolean) {
        this.isHeader = isHeader
    }

    class Addresses {
        val city: String = ""
        val address: String = ""
        val phone: ArrayList<String> = ArrayList<String>()
    }
}
