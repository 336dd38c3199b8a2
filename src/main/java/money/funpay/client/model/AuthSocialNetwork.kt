/*
 * Holds the token, sn and ext_key values sent as the body of registerTokenBody.
 */
package money.funpay.client.model

class AuthSocialNetwork(private var token: String, private var sn: String, private var ext_key: String) {

    override fun toString(): String {
        return "AuthSocialNetwork(token='$token', sn='$sn', ext_key='$ext_key')"
    }


}
