/*
 * Holds a token, its id, a status and a nested Sn of four string fields; every field starts as an
 * empty string.
 */
package money.funpay.client.model

class Token {
    /**
     * Private, so outside code sees status only through toString.
     */
    private var status: String = ""
    var token: String = ""
    var id: String = ""
    var sn : Sn = Sn()

    override fun toString(): String {
        return "Token(status='$status', token='$token', id='$id', sn=$sn)"
    }

    class Sn {
        var vk : String = ""
        var instagram : String = ""
        var twitter : String = ""
        var facebook : String = ""

        override fun toString(): String {
            return "Sn(vk='$vk', instagram='$instagram', twitter='$twitter', facebook='$facebook')"
        }
    }
}
