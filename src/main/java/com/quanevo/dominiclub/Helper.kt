/*
 * Sets up a second, named Firebase app from a bundled JSON resource, and keeps a process-wide
 * cache of a server-sent club config and the current user's record, both fetched through
 * ServerHelper requests. initDClub stores the game id and name, initializes Firebase once, and
 * builds a UserInfoHelper whose callback reaches the native onInitDCClub. updateDominiClubInfo
 * chains a throttled config fetch and then a user-info fetch, and the user fetch is skipped when
 * the config flags maintenance. The start-balance, add and subtract calls post to the server and
 * invoke their completion callback on each early return and in both server callbacks. The rest are
 * small Android utilities for toasts, intents, touch blocking, preferences and connectivity.
 */
package com.quanevo.dominiclub

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.annotation.NonNull
import androidx.fragment.app.FragmentActivity
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import java.io.BufferedReader
import java.io.InputStream
import java.net.InetAddress
import kotlin.jvm.JvmStatic
import org.jetbrains.annotations.NotNull
import org.json.JSONArray
import org.json.JSONObject

class Helper
{
    // Key names in the user record from the user-info request; getUserEmail and getServerRes read
    // the email and resources entries.
    enum class userInfoFields(val field:String)
    {
        created("created"),
        email("email"),
        registeredGames("registeredGames"),
        resources("resources")
    }

    // Parameter names used as map keys in the ServerHelper requests below.
    enum class requestParams(val field:String)
    {
        gameId("gameId"),
        invitedBy("invitedBy"),
        resources("resources"),
        uid("uid")
    }

    // Every field lives in the companion object, so one copy is shared by the whole process and by
    // each caller of these static methods.
    companion object staticFields
    {
        // The secondary FirebaseApp is registered under this name in initFBStuff and looked up by
        // it in getDominiClubFBInstance, so both must use the same string.
        val m_secondFBName = "dominiclub"
        // Lets initializeApp run at most once per process for this name; the Firebase SDK throws
        // if an app name is registered twice.
        var m_fbInited = false
        private var TAG = "Helper"
        // Last parsed config; it stays null until the first fetch parses, and the
        // default-returning getters fall back while it is null.
        private var m_dominiClubConfig: JSONObject? = null
        // Cached user record; null until getUserInfo parses a response, and null again after
        // onLogout.
        private var m_UserModel: JSONObject? = null
        // Time of the last config fetch attempt in ms; starting at 0 makes the first throttle
        // check pass.
        private var m_lastCheckTime:Long = 0
        var m_gameInfo = gameInfo()
        // Throttle interval used when the config is null or lacks the interval key.
        private var m_defTimeBetweenCheckMs:Long = 5000
        // Both coin values stay -1 until the matching path is read from a fetched config.
        private var m_coinsRegistration = -1
        private var m_coinsInvite = -1

        private var m_UserInfoHelper:UserInfoHelper? = null

        private var m_gameName = ""

        // Values sent as raw strings by sendLocalBallance; m_startBallance is filled by
        // setStartRes.
        class gameInfo {
            var m_gameId = ""
            var m_invitedBy = ""
            var m_startBallance = ""

        }

        // The game id is stored before anything else so that requests started later see it, and
        // Firebase is initialized before UserInfoHelper is constructed so the named app already
        // exists.
        @JvmStatic
        fun initDClub(fragmentActivity: FragmentActivity, gameId: String, gameName: String)
        {
            m_gameInfo.m_gameId = gameId
            m_gameName = gameName

            initFBStuff(fragmentActivity)
            m_UserInfoHelper = UserInfoHelper(fragmentActivity) { onInitDCClub() }
        }

        @JvmStatic
        fun setStartRes(startRes: String)
        {
            m_gameInfo.m_startBallance = startRes
        }

        // Project id, app id and API key come from the raw google_services resource; a missing
        // value reaches the builder as an empty string because the getters below catch their own
        // errors.
        private fun initFBStuff(context: Context)
        {
            if (m_fbInited) return

            val googleConfig: JSONObject = readJsonByName(context)

            val builder = FirebaseOptions.Builder()
                .setProjectId(getProjectId(googleConfig))
                .setApplicationId(getApplicationId(googleConfig))
                .setApiKey(getApiKey(googleConfig))

            FirebaseApp.initializeApp(context, builder.build(), m_secondFBName)
            m_fbInited = true
        }

        // Implemented in native code through JNI; passed as UserInfoHelper's callback in
        // initDClub.
        external fun onInitDCClub()

        // Signs out of the auth instance bound to the named app, not the default app; getInstance
        // throws if initFBStuff has not registered that name yet.
        fun signOutSilently()
        {
            FirebaseAuth.getInstance(getDominiClubFBInstance()).signOut()
        }

        // Clears only the cached user record; the config and the bonus values are kept.
        fun onLogout() {
            m_UserModel = null
        }

        fun getDominiClubFBInstance() :FirebaseApp
        {
            return FirebaseApp.getInstance(m_secondFBName)
        }

        /*****************************************************/
        //region dominiclub config + user
        external fun onDominiClubInfoUpdatedInternal()

        // Static entry point for native callers; it reports back through the native
        // onDominiClubInfoUpdatedInternal.
        @JvmStatic
        fun updateDominiClubInfoCPP(@NonNull context: Context)
        {
            updateDominiClubInfo(context) { onDominiClubInfoUpdatedInternal() }
        }

        // Config comes first because getUserInfo reads the maintenance flag from it;
        // getDominiClubConfig calls onComplete on failure too, so the user fetch is still
        // attempted.
        fun updateDominiClubInfo(@NonNull context: Context, onComplete: () -> Unit)
        {
            getDominiClubConfig(context)
            {
                getUserInfo(context, onComplete)
            }
        }

        // Returns true only when the cached config has an integer at registrationBonus, then
        // COINS, then FREE; a null config makes the !! throw, and that, like any missing level, is
        // caught and gives false.
        @JvmStatic
        fun isResponseServerCPP(@NonNull context: Context): Boolean
        {
            return try
            {
                Log.e("isResponseServer", m_dominiClubConfig!!.getJSONObject(GameRes.TypeBonusServer.registrationBonus.name).
                getJSONObject(GameRes.ResType.COINS.name).
                getInt(GameRes.CurrencyType.FREE.name).toString())
                true

            }
            catch (e: Exception)
            {
                System.out.print(e.getLocalizedMessage())
                false
            }
        }

        // A null object or a missing key gives the default; a value that is neither a boolean nor
        // the text true or false still throws from getBoolean.
        private fun getBooleanWithDefault(obj: JSONObject?, key:String,
                                          defValue: Boolean) : Boolean
        {
            if (obj == null) return defValue

            if (!obj.has(key)) return defValue

            return obj.getBoolean(key)
        }

        // Same fallback as getBooleanWithDefault; getLong accepts numbers and numeric strings, and
        // other values throw.
        private fun getLongWithDefault(obj: JSONObject?, key:String,
                                       defValue: Long) : Long
        {
            if (obj == null) return defValue

            if (!obj.has(key)) return defValue

            return obj.getLong(key)
        }

        // The config key is the resource's entry name, time_between_checks_ms, not the integer
        // stored in it, so the interval comes from the server config and defaults to 5000 ms.
        private fun getTimeBetweenChecks(@NonNull context: Context) : Long
        {
            val timeBetweenChecksResId = context.resources.
                getResourceEntryName(R.integer.time_between_checks_ms)

            return getLongWithDefault(m_dominiClubConfig,
                                timeBetweenChecksResId, m_defTimeBetweenCheckMs)
        }

        // Stamps m_lastCheckTime when it returns true, so the time is taken at request start and a
        // failed fetch also blocks retries until the interval passes. Example with 5000 ms and a
        // last check at 10000: at 15000 the gap is 5000, not greater, so false; at 15001 it is
        // true and the stamp becomes 15001.
        private fun isNeedToUpdateConfig(@NonNull context: Context): Boolean
        {
            val currentTime: Long = System.currentTimeMillis()

            if(currentTime - m_lastCheckTime > getTimeBetweenChecks(context)) {
                m_lastCheckTime = currentTime
                return true
            }
            return false
        }

        private fun getDominiClubConfig(
            @NonNull context: Context, onComplete: () -> Unit)
        {
            // A throttled call completes synchronously with whatever config is cached, possibly
            // null.
            if(!isNeedToUpdateConfig(context))
            {
                onComplete()
                return
            }

            var params = LinkedHashMap<String, String>()
            params[requestParams.gameId.field] = m_gameInfo.m_gameId
            ServerHelper.getRequest(context, ServerHelper.Func.GET_DOMINI_CLUB_CONFIG.funcName, params,
            {
                try {
                    // The config is replaced before the bonuses are read, so if inviteBonus is
                    // missing, the new config and registration value are kept while m_coinsInvite
                    // keeps its old value; if the body does not parse, everything keeps its
                    // previous state.
                    m_dominiClubConfig = JSONObject(it)
                    Log.e("m_dominiClubConfig", m_dominiClubConfig.toString())
                    m_coinsRegistration = m_dominiClubConfig!!.getJSONObject(GameRes.TypeBonusServer.registrationBonus.name).
                    getJSONObject(GameRes.ResType.COINS.name).
                    getInt(GameRes.CurrencyType.FREE.name)
                    Log.e("registrationBonus", m_coinsRegistration.toString())
                    m_coinsInvite = m_dominiClubConfig!!.getJSONObject(GameRes.TypeBonusServer.inviteBonus.name).
                    getJSONObject(GameRes.ResType.COINS.name).
                    getInt(GameRes.CurrencyType.FREE.name)
                    Log.e("coinsInvite", m_coinsInvite.toString())
                }
                catch (e: Exception)
                {
                    System.out.print(e.getLocalizedMessage())
                }
                finally {
                    // In finally, onComplete runs exactly once whether parsing succeeded or threw.
                    onComplete()
                }
                },
            {
                // On a request error the cached config is unchanged, and since the check time was
                // already stamped there is no retry until the interval passes.
                System.out.print(it.localizedMessage)
                onComplete()
            })
        }

        internal fun getUserInfo(@NonNull context: Context, onComplete: () -> Unit)
        {
            // The maintenance flag comes from the cached config, so it reads false until a config
            // with that key has been fetched.
            if (isServiceDown(context))
            {
                onComplete()
                return
            }

            // An empty id skips the request and leaves any cached record as it is.
            var userId = UserInfoHelper.getCrtUserId()

            if (userId.isEmpty())
            {
                onComplete()
                return
            }

            var params = LinkedHashMap<String, String>()
            params[requestParams.uid.field] = userId
            ServerHelper.getRequest(context, ServerHelper.Func.GET_USER_INFO.funcName, params,
                {
                    try
                    {
                        // If the body does not parse, the previous record stays cached; an error
                        // response also leaves it untouched.
                        m_UserModel = JSONObject(it)
                    }
                    catch (e: Exception) {
                        System.out.print(e.getLocalizedMessage())
                    }
                    finally {
                        onComplete()
                    }
                },
                {
                    onComplete()
                })
        }

        external fun sendLocalBallanceCallback()

        // Returns -1 until a config with the registration bonus path has been parsed.
        @JvmStatic
        fun getRegistrationBonusInfo(): Int
        {
            return m_coinsRegistration
        }

        @JvmStatic
        fun getInviteBonusInfo(): Int
        {
            return m_coinsInvite
        }

        // Reads the gameInfo passed in rather than m_gameInfo. The response body is ignored, and
        // success and error both just call onComplete, so the caller cannot tell them apart.
        fun sendLocalBallance(@NonNull context: Context, gameInfo: gameInfo, onComplete: () -> Unit)
        {
            var userId = UserInfoHelper.getCrtUserId()

            if (userId.isEmpty()) {
                onComplete()
                return
            }

            var params = LinkedHashMap<String, String>()
            params[requestParams.gameId.field] = gameInfo.m_gameId
            params[requestParams.invitedBy.field] = gameInfo.m_invitedBy
            params[requestParams.resources.field] = gameInfo.m_startBallance
            params[requestParams.uid.field] = userId

            ServerHelper.postRequest(
                context,
                ServerHelper.Func.SET_START_RES.funcName, params
            ,
            {
                onComplete()
            }
            ,
            {
                onComplete()
            })
        }

        external fun addResCallback()

        // Static entry point for native callers; it completes through the native addResCallback.
        @JvmStatic
        fun addResCPP(@NonNull context: Context, resources: String)
        {
            addRes(context, resources) { addResCallback() }
        }

        // resources must be JSON object text; it is parsed and serialized again, so text that is
        // not an object, such as an array, is rejected locally without a request, and whitespace
        // is dropped from what is sent.
        fun addRes(@NonNull context: Context, resources: String, onComplete: () -> Unit)
        {
            var userId = UserInfoHelper.getCrtUserId()

            if (userId.isEmpty()) {
                onComplete()
                return
            }

            // lateinit because the value is assigned inside try; the return in catch ensures it is
            // set before use below.
            lateinit var resJSON:JSONObject

            try
            {
                resJSON = JSONObject(resources)
            }
            catch (e: Exception) {
                System.out.print(e.getLocalizedMessage())
                onComplete()
                return
            }

            var params = LinkedHashMap<String, String>()
            params[requestParams.resources.field] = resJSON.toString()
            params[requestParams.uid.field] = userId

            ServerHelper.postRequest(
                context,
                ServerHelper.Func.ADD_RES.funcName, params
            ,
            {
                onComplete()
            }
            ,
            {
                onComplete()
            })
        }

        external fun subResCallback()

        @JvmStatic
        fun subResCPP(@NonNull context: Context, resources: String)
        {
            subRes(context, resources) { subResCallback() }
        }

        // Same validation and flow as addRes, but posts to SUB_RES; the server call decides what
        // subtracting means.
        fun subRes(@NonNull context: Context, resources: String, onComplete: () -> Unit)
        {
            var userId = UserInfoHelper.getCrtUserId()

            if (userId.isEmpty())
            {
                onComplete()
                return
            }

            lateinit var resJSON:JSONObject

            try
            {
                resJSON = JSONObject(resources)
            }
            catch (e: Exception) {
                System.out.print(e.getLocalizedMessage())
                onComplete()
                return
            }

            var params = LinkedHashMap<String, String>()
            params[requestParams.resources.field] = resJSON.toString()
            params[requestParams.uid.field] = userId

            ServerHelper.postRequest(
                    context,
                    ServerHelper.Func.SUB_RES.funcName, params
            ,
            {
                onComplete()
            }
            ,
            {
                onComplete()

            })
        }

        //endregion
        /*****************************************************/

        //region help funcs
        fun readJsonByName(@NonNull context: Context): JSONObject
        {
            // Reads the fixed raw resource google_services whatever the function's name suggests;
            // use closes the reader, and malformed JSON throws to the caller.
            val inputStream: InputStream = context.resources.openRawResource(R.raw.google_services)

            return JSONObject(inputStream.bufferedReader().use(BufferedReader::readText))
        }

        // Returns the value under key from the first array element that has it, and null for an
        // empty array or no match. Elements before the match must be objects, or getJSONObject
        // throws. Example: for [{"a":1},{"client_info":{...}}] and key client_info, the second
        // element's inner object is returned.
        fun getObjectFromArrayByName(jsonArray: JSONArray, key:String): JSONObject?
        {
            val last: Int = jsonArray.length() - 1
            if (last < 0) return null

            for (i in 0..last)
            {
                val obj = jsonArray.getJSONObject(i)
                if (obj.has(key))
                {
                    return obj.getJSONObject(key)
                }
            }

            return null
        }

        // Same search as getObjectFromArrayByName, but it returns the matching value as an array.
        fun getArrayFromArrayByName(jsonArray: JSONArray, key:String): JSONArray?
        {
            val last: Int = jsonArray.length() - 1
            if (last < 0) return null

            for (i in 0..last)
            {
                val obj = jsonArray.getJSONObject(i)
                if (obj.has(key))
                {
                    return obj.getJSONArray(key)
                }
            }

            return null
        }

        // Same search again, but it returns "" instead of null when nothing matches.
        fun getStringFromArrayByName(jsonArray: JSONArray, key:String): String
        {
            val last: Int = jsonArray.length() - 1
            if (last < 0) return ""

            for (i in 0..last)
            {
                val obj = jsonArray.getJSONObject(i)
                if (obj.has(key))
                {
                    return obj.getString(key)
                }
            }

            return ""
        }

        // Reads project_info, then project_id; any failure gives "" instead of throwing.
        fun getProjectId(googleConfig: JSONObject): String
        {
            return try {
                val projectInfo = googleConfig.getJSONObject("project_info")
                projectInfo.getString("project_id")
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
                ""
            }
            catch (t: Throwable) {
                ""
            }
        }

        // Takes the first entry of the client array that has client_info, then its
        // mobilesdk_app_id; with several clients, the first match wins.
        fun getApplicationId(googleConfig: JSONObject): String = try {
            val clientArray = googleConfig.getJSONArray("client")
            clientArray.let {
                val clientInfo = getObjectFromArrayByName(clientArray, "client_info")
                clientInfo?.let {
                    it.getString("mobilesdk_app_id")
                } ?: ""
            } ?: ""
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
            ""
        }
        catch (t: Throwable) {
            ""
        }

        // Takes the first client that has an api_key array, then current_key from the first
        // element of that array that has it; any failure gives "".
        fun getApiKey(googleConfig: JSONObject) = try {
            val clientArray = googleConfig.getJSONArray("client")
            clientArray.let {
                val  apiKeyArray = getArrayFromArrayByName(clientArray, "api_key")
                apiKeyArray?.let {
                    getStringFromArrayByName(apiKeyArray, "current_key")
                } ?: ""
            } ?: ""
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
            ""
        }
        catch (t: Throwable) {
            ""
        }


        // Gives "" when no record is cached or when the email key is missing, since getString
        // throws and the exception is caught.
        fun getUserEmail() = try
        {
            m_UserModel?.getString(userInfoFields.email.field)?:""
        }
        catch (e: Exception)
        {
            Log.e(TAG, e.message?:"exception!")
            ""
        }
        catch (t: Throwable)
        {
            ""
        }

        // False while no config is cached or when the key is absent.
        fun getConfigBooleanValue(key: String): Boolean
        {
            return getBooleanWithDefault(m_dominiClubConfig, key, false)
        }

        // Text form of getServerRes for native callers; it is "{}" when no resources are
        // available.
        @JvmStatic
        fun getServerResJSON() = getServerRes().toString()

        // Gives a new empty object when the record is null, or when resources is missing or not an
        // object.
        fun getServerRes() = try
        {
            m_UserModel?.getJSONObject(userInfoFields.resources.field)?: JSONObject()
        }
        catch (e: Exception)
        {
            Log.e(TAG, e.message?:"exception!")
            JSONObject()
        }
        catch (t: Throwable)
        {
            JSONObject()
        }


        // runOnUiThread runs the toast at once when already on the UI thread and posts it
        // otherwise.
        fun showToastOnUIThread(@NotNull activity: Activity,
                                stringId: Int, toastLength: Int)
        {
            activity.runOnUiThread(
                Runnable { Toast.makeText(activity, stringId, toastLength).show() })
        }

        fun isServiceDown(context: Context): Boolean
        {
            // As with the interval, the config key is this resource's entry name, not its boolean
            // value.
            val resourceName = context.resources
                .getResourceEntryName(R.bool.the_service_is_down_for_maintance)

            return getConfigBooleanValue(resourceName)
        }

        // The subject joins two string resources, fixed text and m_gameName, which is empty before
        // initDClub. When no activity resolves the intent, nothing happens; the toast appears only
        // when startActivity itself throws.
        fun openEmailClient(@NotNull activity: Activity, emailAddress: String)
        {
            val emailSubject = activity.getString(R.string.token_support_subject) +
                    " 1.0.1190 " + activity.getString(R.string.token_email_question) + m_gameName

            val emailIntent = Intent(Intent.ACTION_SENDTO)

            emailIntent.data = Uri.parse("mailto:$emailAddress?subject=$emailSubject")

            // Verify that the intent will resolve to an activity
            if (emailIntent.resolveActivity(activity.packageManager) != null)
            {
                try
                {
                    activity.startActivity(emailIntent)
                }
                catch(e:RuntimeException)
                {
                    showToastOnUIThread(activity, R.string.token_no_email_client, Toast.LENGTH_SHORT)
                }
            }
        }

        // The Uri is used as given with no resolve check, so any exception from startActivity
        // reaches the caller.
        fun openUrl(activity: Activity, url: String)
        {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }

        // FLAG_NOT_TOUCHABLE makes the window let touches pass to whatever is behind it; a null
        // activity or window does nothing, and each disable needs a later enable to restore input.
        fun enableUserInput(activity: Activity?, isNeedToEnable: Boolean)
        {
            if (isNeedToEnable)
            {
                activity?.window?.clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
            else
            {
                activity?.window?.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        }

        // Always posts, even from the main thread, so funcToRun runs on a later loop turn, never
        // inline.
        fun runOnMainThread(funcToRun: () -> Unit)
        {
            Handler(Looper.getMainLooper())
                .post(Runnable { funcToRun() })
        }

        fun saveString(@NonNull activity: Activity, inKey:String, inValue:String)
        {
            // getPreferences uses a file named after the activity class, so values saved from one
            // activity class are not seen from another; apply writes in the background.
            val sharedPref = activity.getPreferences(Context.MODE_PRIVATE)
            with (sharedPref.edit()) {
                putString(inKey, inValue)
                apply()
            }
        }

        fun getString(@NonNull activity: Activity, inKey:String) : String?
        {
            val sharedPref = activity.getPreferences(Context.MODE_PRIVATE)

            // Gives "" for a missing key.
            return sharedPref.getString(inKey, "")
        }

        fun isInternetAvailable(activity: Activity): Boolean {
            val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // From API 23 on, any of the four listed transports counts as online; other
            // transports, or no active network, give false. Having a transport does not prove the
            // internet can be reached.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                val network = connectivityManager.activeNetwork ?: return false
                val actNw = connectivityManager.getNetworkCapabilities(network) ?: return false
                return when
                {
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> true
                    else -> false
                }
            }
            else
            {
                // The older path uses NetworkInfo's connected state.
                val networkInfo = connectivityManager.activeNetworkInfo
                return networkInfo?.isConnected == true
            }
        }


        fun isInternetConnection(): Boolean
        {
            var connection = false
            //can't call InetAddress.getByName on main thread
            //so make sure you always call this function in separate thread
            try
            {
                // Any exception from the blocking lookup, such as an unresolved host, leaves the
                // result false.
                connection = !InetAddress.getByName("google.com").equals("")
            }
            catch (e:Exception)
            {
                connection = false
            }
            return connection
        }

        //endregion
    }
}
