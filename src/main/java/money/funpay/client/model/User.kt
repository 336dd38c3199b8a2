/*
 * Wraps a single code string, which is empty unless the constructor is given one.
 */
package money.funpay.client.model

class User(var code: String = "")
