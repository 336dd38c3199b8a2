/*
 * Sets up the VK, Facebook and Twitter SDKs when the process starts, and offers helpers that keep
 * app state in one private "settings" SharedPreferences file. Objects such as the user Token and
 * Locations are stored as Gson JSON strings, while the "auth" and "first" flags are stored as
 * booleans. Each object getter turns a missing key into a fresh default object instead of null.
 * Location choice has two stages: temp_country and temp_city are written first, and
 * persistTempCountry and persistTempCity then copy them into country and city. Every helper reads
 * through the companion instance, so none can work before onCreate has assigned it.
 */
package money.funpay.client

import android.annotation.SuppressLint
import android.content.Context
import android.support.multidex.MultiDexApplication
import com.facebook.FacebookSdk
import com.google.gson.Gson
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig
import com.vk.sdk.VKSdk
import money.funpay.client.model.Locations
import money.funpay.client.model.Token

class FunPayApp : MultiDexApplication() {
    
    companion object {
        // Set in onCreate; all preference helpers read through this instance
        lateinit var instance: FunPayApp
            private set
    }

    override fun onCreate() {
        super.onCreate()
        // Reading the lateinit instance before this assignment throws
        // UninitializedPropertyAccessException, so every preference helper depends on this line
        // having run.
        instance = this
        VKSdk.initialize(applicationContext)
        // The library manifests are not merged, so Facebook's init provider never runs: start it here
        FacebookSdk.sdkInitialize(this)
        // The consumer key and secret come from string resources and are wrapped in a config that
        // Twitter.initialize takes as its only setup.
        val config = TwitterConfig.Builder(this)
            .twitterAuthConfig(TwitterAuthConfig(
                getString(R.string.com_twitter_sdk_android_CONSUMER_KEY),
                getString(R.string.com_twitter_sdk_android_CONSUMER_SECRET)
            ))
            .build()
        Twitter.initialize(config)
    }

    /**
     * Stores only the pending city under temp_city; the confirmed "city" key changes when
     * persistTempCity copies it over or saveCity is called.
     */
    fun saveTempCity(tempCity: Locations) {
        val sPref = instance.getSharedPreferences("settings", Context.MODE_PRIVATE)
        sPref.edit()
            .putString("temp_city", Gson().toJson(tempCity))
            .apply()
    }

    fun getTempCity(): Locations {
        // The "" default means a missing key gives an empty string, which the next line maps to a
        // new empty Locations().
        val json = instance.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("temp_city", "")!!
        return if (json.isEmpty()) Locations()
        else Gson().fromJson(json, Locations::class.java)
    }

    /**
     * Reads the stored Token, blanks the one network field named by social, and writes the token
     * back. An unrecognised name changes no field but still saves the token unchanged.
     */
    fun clearSocial(social: String) {
        val token = getUserData()
        when (social) {
            "facebook" -> token.sn.facebook = ""
            "instagram" -> token.sn.instagram = ""
            "vk" -> token.sn.vk = ""
            "twitter" -> token.sn.twitter = ""
        }
        saveUser(token)
    }

    /**
     * Counts networks with a non-empty id, so the result is 0 to 4; for example, a linked facebook
     * and vk give 2.
     */
    fun getLinkedSocialCount(): Int {
        val sn = getUserData().sn
        return listOf(
            sn.facebook.isNotEmpty(),
            sn.instagram.isNotEmpty(),
            sn.vk.isNotEmpty(),
            sn.twitter.isNotEmpty()
        ).count { it }
    }

    fun getToken(): String = getUserData().token

    fun isAuthorized(): Boolean {
        return instance.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getBoolean("auth", false)
    }

    @SuppressLint("CommitPrefEdits")
    fun setAuthorized() {
        val pSettings = instance.getSharedPreferences("settings", Context.MODE_PRIVATE)
        pSettings.edit().putBoolean("auth", true).apply()
    }

    fun saveUser(token: Token) {
        val pSettings = instance.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // An incoming token with an empty token string keeps the stored one. A profile update
        // without a token therefore does not drop the saved session token.
        if (token.token.isEmpty()) token.token = getUserData().token
        pSettings.edit()
            .putString("data_user", Gson().toJson(token))
            .apply()
    }

    /**
     * Each call decodes a new Token, so edits to the returned object last only if they are passed
     * back to saveUser.
     */
    fun getUserData(): Token {
        val user = instance.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("data_user", "")!!
        return if (user.isEmpty()) Token()
        else Gson().fromJson(user, Token::class.java)
    }

    /**
     * Removes every key in the file: the auth flag, user data, code, first-launch flag and all
     * saved locations.
     */
    fun clearPreferences() {
        instance.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    fun saveCode(code: String) {
        val sPref = instance.getSharedPreferences("settings", Context.MODE_PRIVATE)
        sPref.edit().putString("code", code).apply()
    }

    fun getCode(): String {
        return instance.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("code", "")!!
    }

    fun markFirstLaunch() {
        val sPref = instance.getSharedPreferences("settings", Context.MODE_PRIVATE)
        sPref.edit().putBoolean("first", true).apply()
    }

    fun saveTempCountry(locations: Locations) {
        val sPref = instance.getSharedPreferences("settings", Context.MODE_PRIVATE)
        sPref.edit().putString("temp_country", Gson().toJson(locations)).apply()
    }

    fun getTempCountry(): Locations {
        val json = instance.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("temp_country", "")!!
        return if (json.isEmpty()) Locations()
        else Gson().fromJson(json, Locations::class.java)
    }

    /**
     * Returns false until markFirstLaunch has stored true under "first", and again after
     * clearPreferences.
     */
    fun isFirstLaunch(): Boolean {
        return instance.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getBoolean("first", false)
    }

    fun getCountry(): Locations {
        val json = instance.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("country", "")!!
        return if (json.isEmpty()) Locations()
        else Gson().fromJson(json, Locations::class.java)
    }

    /**
     * If no temp country was saved, getTempCountry returns an empty Locations(), and its JSON is
     * written to "country" as is.
     */
    fun persistTempCountry() {
        val sPref = instance.getSharedPreferences("settings", Context.MODE_PRIVATE)
        sPref.edit()
            .putString("country", Gson().toJson(getTempCountry()))
            .apply()
    }

    fun getCity(): Locations {
        val json = instance.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("city", "")!!
        return if (json.isEmpty()) Locations()
        else Gson().fromJson(json, Locations::class.java)
    }

    fun persistTempCity() {
        val sPref = instance.getSharedPreferences("settings", Context.MODE_PRIVATE)
        sPref.edit()
            .putString("city", Gson().toJson(getTempCity()))
            .apply()
    }

    /**
     * Writes straight to "city" and skips the temp_city stage.
     */
    fun saveCity(city: Locations) {
        val sPref = instance.getSharedPreferences("settings", Context.MODE_PRIVATE)
        sPref.edit().putString("city", Gson().toJson(city)).apply()
    }
}
