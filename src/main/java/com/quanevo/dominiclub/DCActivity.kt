/*
 * Shows a full-screen landscape club screen that first fetches club info, then shows either a
 * sign-up pitch or, once the user is signed in, an invite page. Sign-in goes through FirebaseUI
 * with only the providers whose boolean config flags are true, and its result comes back through
 * onActivityResult under RC_SIGN_IN. Login, logout and the first load wrap their asynchronous work
 * in startLoading(true) and startLoading(false), which show the spinner and block input in
 * between. setupGui rebinds the views and listeners after info loads, on every resume and after
 * logout. Three native callbacks report closing, login and registration to native code.
 */
package com.quanevo.dominiclub

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.IdpResponse

class DCActivity : AppCompatActivity() {

    /**
     * Matched in onActivityResult to pick out the FirebaseUI sign-in result from other results.
     */
    private val RC_SIGN_IN = 12345;
    /**
     * Rebuilt from empty by createAuthProvidersList before each sign-in attempt.
     */
    private var m_authProviders = ArrayList<AuthUI.IdpConfig>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        setContentView(R.layout.dominiclub_activity_main);
        // The spinner stays up until updateDominiClubInfo calls back, and then setupGui fills the
        // views and startLoading(false) restores input.
        startLoading(true)

        continueLoading()
    }

    fun continueLoading() : Unit {
        Helper.updateDominiClubInfo(
            this,
            {
                setupGui()
                startLoading(false)
            }
        )
    }

    override fun onResume() {
        super.onResume()

        // onResume also runs right after onCreate, so the views are drawn once before club info
        // arrives and again in the continueLoading callback.
        setupGui()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_SIGN_IN) {
            val response = IdpResponse.fromResultIntent(data)

            // Only RESULT_OK leads anywhere; any other result code leaves the screen as it was.
            if (resultCode == Activity.RESULT_OK) {
                // Successfully signed in
                onLogin()
                // Registration is reported after onLogin has started, and only when FirebaseUI
                // marks the user as new.
                if (response != null && response.isNewUser()) {
                    onRegistration()
                }
            }
        }
    }

    fun addSignInMethodIfEnabled(keyId: Int, authMethod: AuthUI.IdpConfig) {
        // The flag is looked up by resource entry name, so R.bool.sign_in_google_enabled is read
        // as sign_in_google_enabled.
        val sign_in_method_is_enabled = Helper.getConfigBooleanValue(resources.getResourceEntryName(keyId))
        if (sign_in_method_is_enabled) {
            m_authProviders.add(authMethod)
        }
    }

    fun createAuthProvidersList()
    {
        // Clearing first stops providers from piling up when sign-in is started more than once in
        // this activity.
        m_authProviders.clear();
        addSignInMethodIfEnabled(R.bool.sign_in_email_enabled, AuthUI.IdpConfig.EmailBuilder().build());
        addSignInMethodIfEnabled(R.bool.sign_in_facebook_enabled, AuthUI.IdpConfig.FacebookBuilder().build());
        addSignInMethodIfEnabled(R.bool.sign_in_google_enabled, AuthUI.IdpConfig.GoogleBuilder().build())

        onAuthProvidersListCreated()
    }

    fun onAuthProvidersListCreated()
    {
        // Only the collected providers are offered, with Smart Lock turned off; the request code
        // ties the result to onActivityResult.
        startActivityForResult(
            AuthUI.getInstance(Helper.getDominiClubFBInstance()).createSignInIntentBuilder().
                setAvailableProviders(m_authProviders).setIsSmartLockEnabled(false).build(), RC_SIGN_IN);
    }

    fun login() {
        startLoading(true)

        // Club info is refreshed before sign-in, so an outage detected now redraws the disabled
        // state instead of opening sign-in.
        Helper.updateDominiClubInfo(this, {
            startLoading(false)
            if (Helper.isServiceDown(this)) {
                //this would draw login as disabled
                setupGui()
            } else {
                createAuthProvidersList()
            }
        })
    }

    fun onLogin()
    {
        startLoading(true)

        // Stores the id of the user who just signed in before the balance is sent.
        UserInfoHelper.saveUserId(UserInfoHelper.getCrtUserId())

        // Sends the locally stored balance, then notifies the native side about the login
        Helper.sendLocalBallance(this, Helper.m_gameInfo) {
            startLoading(false)
            onLoginCallback()
        }
    }

    fun onRegistration()
    {
        //call onRegistrationCallback - for registration even notification
        onRegistrationCallback()
    }

    fun logout()
    {
        var fb_instance = Helper.getDominiClubFBInstance()
        startLoading(true)

        // The listener runs once the sign-out task completes, whether it succeeded or failed, and
        // it always ends by closing this screen.
        AuthUI.getInstance(fb_instance).signOut(this).addOnCompleteListener {
            onLogout()
            startLoading(false)
            onDominiClubClosedCallback()
            finish()
        }
    }

    fun onLogout()
    {
        startLoading(true)

        // Helper.onLogout and the redraw wait until the stored user id has been deleted.
        UserInfoHelper.deleteUserId( this, {
            Helper.onLogout()

            //redraw
            setupGui()

            startLoading(false)
        })
    }

    /**
     * The spinner is looked up by id, so setContentView must have run before the first call.
     */
    fun startLoading(needToStart: Boolean) {
        val spinner = findViewById<ProgressBar>(R.id.progressBar)

        if (needToStart) {
            Helper.enableUserInput(this, false)
            spinner.visibility = View.VISIBLE
        }
        else {
            Helper.enableUserInput(this, true)
            spinner.visibility = View.GONE
        }
    }

    /**
     * The login button and the status message are shown one at a time: a service outage hides the
     * button and shows the message.
     */
    private fun checkServiceAvailable()
    {
        var loginBtn = findViewById<ImageButton>(R.id.loginBtn)
        var statusMessage = findViewById<TextView>(R.id.statusMessage)
        if (Helper.isServiceDown(this)) {
            loginBtn.visibility = View.GONE
            statusMessage.visibility = View.VISIBLE
        }
        else {
            loginBtn.visibility = View.VISIBLE
            statusMessage.visibility = View.GONE
        }
    }

    /**
     * Each call reassigns the click listeners, and setting a listener replaces the previous one,
     * so repeated calls do not stack handlers.
     */
    internal fun setupGui() {
        checkServiceAvailable()

        var is_user_logged_in = UserInfoHelper.isLoggedIn()

        findViewById<Button>(R.id.closeBtn).setOnClickListener {
            onDominiClubClosedCallback()
            finish()
        }

        findViewById<ImageView>(R.id.contactSupportTV).setOnClickListener {
            Helper.openEmailClient(this, getString(R.string.token_support_email))
        }

        var logoutDebug = findViewById<TextView>(R.id.logoutDebug)
        logoutDebug.setOnClickListener {
            logout()
        }

        var dominiClubTV = findViewById<TextView>(R.id.dominiClubTV)
        var pos1TV = findViewById<TextView>(R.id.pos1TV)
        var pos2TV = findViewById<TextView>(R.id.pos2TV)
        var pos2IV = findViewById<ImageView>(R.id.pos2IV)
        var pos3IV = findViewById<ImageView>(R.id.pos3IV)
        var pos3TV = findViewById<TextView>(R.id.pos3TV)
        var connectNowTV = findViewById<TextView>(R.id.connectNowTV)
        var loginBtn = findViewById<ImageButton>(R.id.loginBtn)
        var inviteFriendBtn = findViewById<ImageButton>(R.id.inviteFriendBtn)

        inviteFriendBtn.setOnClickListener {
            DynamicLinkHelper.showShareDialog(this)
        }

        var privacyPoliciyTV = findViewById<TextView>(R.id.privacyPoliciyTV)
        privacyPoliciyTV.setText(R.string.token_privacy_policy)
        privacyPoliciyTV.setOnClickListener {
            Helper.openUrl(this, getString(R.string.token_privacy_url))
        }

        var inviteInfo = findViewById<TextView>(R.id.inviteInfo)
        inviteInfo.setText(R.string.token_invite_info)

        var yourIdTV = findViewById<TextView>(R.id.yourIdTV)
        val uid: String = Helper.getUserEmail()
        yourIdTV.setText(getString(R.string.token_your_id) + " " + uid)

        // When logged out, the login button starts login(), and the invite, id and logout views
        // are hidden. The login button's visibility is left as checkServiceAvailable set it.
        if (!is_user_logged_in) {
            dominiClubTV.setText(R.string.token_dominiclub_connections)
                // %coins% is replaced literally and case-sensitively, so a bonus of 100 turns "Get
                // %coins% coins" into "Get 100 coins".
                var registrationMoneyTxt = resources.getString(R.string.token_get_coins_for_registration)
                    .replace("%coins%", Helper.getRegistrationBonusInfo().toString(), false)
                    pos1TV.setText(registrationMoneyTxt)

                pos2TV.setText(R.string.token_use_coins_and_crystals)
                pos2IV.setImageDrawable(
                    ContextCompat.getDrawable(
                        applicationContext, R.drawable.ic_icon_coins_and_crystals
                    )
                )

                pos3IV.setImageDrawable(
                    ContextCompat.getDrawable(applicationContext, R.drawable.ic_icon_on_any_device))
                pos3TV.setText(R.string.token_available_on_any_device)
                connectNowTV.setText(R.string.token_connect_and_enjoy)

                loginBtn.setOnClickListener {
                    login()
                }

                inviteInfo.visibility = View.GONE
                inviteFriendBtn.visibility = View.GONE
                logoutDebug.visibility = View.GONE
                yourIdTV.visibility = View.GONE
        }
        else {
            // When logged in, the login button is hidden whatever the service state, and the
            // invite views and user id become visible. logoutDebug keeps whatever visibility it
            // already had.
            dominiClubTV.setText(R.string.token_dominiclub)

                var freeMoneyTxt = resources.getString(R.string.token_get_friend_for_game)
                    .replace("%coins%", Helper.getInviteBonusInfo().toString(), false)
                pos1TV.setText(freeMoneyTxt)

                // The friend's reward comes from the fixed number 15, not from a Helper value.
                var freeMoneyTxtFriend = resources.getString(R.string.token_friend_get_coins)
                    .replace("%coins%", 15.toString(), false)
                pos2TV.setText(freeMoneyTxtFriend)
                pos2IV.setImageDrawable(
                    ContextCompat.getDrawable(
                        applicationContext,
                        R.drawable.ic_coins_invite
                    )
                )

                pos3IV.setImageDrawable(
                    ContextCompat.getDrawable(
                        applicationContext,
                        R.drawable.ic_icon_coins_and_crystals
                    )
                )
                pos3TV.setText(R.string.token_more_friend_more_coins)
                connectNowTV.setText(R.string.token_more_friend_more_fun)

                loginBtn.visibility = View.GONE
                inviteFriendBtn.visibility = View.VISIBLE
                inviteInfo.visibility = View.VISIBLE
                yourIdTV.visibility = View.VISIBLE
        }

        // Library version info.
        var libVersionTV = findViewById<TextView>(R.id.libVersionTV)
        // The version and build numbers are fixed in code, giving text such as "<version text>
        // 1.0, <build text> 1190".
        libVersionTV.setText(
            getString(R.string.token_library_version) + " 1.0, " +
                    getString(R.string.token_build) + " 1190")
    }

    /**
     * Declared external, so their bodies must come from a loaded native library; calling one
     * before that library is loaded throws UnsatisfiedLinkError.
     */
    external fun onDominiClubClosedCallback()
    external fun onLoginCallback()
    external fun onRegistrationCallback()}
