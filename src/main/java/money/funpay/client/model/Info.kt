/*
 * Holds a place's description and one list of strings per social network, filled from JSON by Gson
 * as part of Places. Gson uses the no-arg constructor, so the field initializers run first, and a
 * key absent from the JSON keeps its empty default.
 */
package money.funpay.client.model

class Info {
    val description: String = ""
    val youtube: java.util.ArrayList<String> = java.util.ArrayList<String>()
    val vk: java.util.ArrayList<String> = java.util.ArrayList<String>()
    val twitter: java.util.ArrayList<String> = java.util.ArrayList<String>()
    val telegram: java.util.ArrayList<String> = java.util.ArrayList<String>()
    val ok: java.util.ArrayList<String> = java.util.ArrayList<String>()
    val messenger: java.util.ArrayList<String> = java.util.ArrayList<String>()
    val mailru: java.util.ArrayList<String> = java.util.ArrayList<String>()
    val instagram: java.util.ArrayList<String> = java.util.ArrayList<String>()
    val googleplus: java.util.ArrayList<String> = java.util.ArrayList<String>()
    val facebook: java.util.ArrayList<String> = java.util.ArrayList<String>()
}
