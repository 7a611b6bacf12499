// Stand-in for the game's C++ side (its native library is not built here). Robolectric drops
// `native` from the instrumented com.quanevo.dominiclub classes (robolectric.properties), and these
// shadows receive each `external fun` callback in its place: each call is recorded in order and
// printed.
package com.quanevo.gamehost

import com.quanevo.dominiclub.DCActivity
import java.util.Collections
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity

object NativeCallbacks
{
    val fired: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())

    fun record(name: String)
    {
        fired.add(name)
        println("native callback: $name")
    }
}

@Implements(className = "com.quanevo.dominiclub.Helper\$staticFields")
class HelperNativeShadow
{
    @Implementation fun onInitDCClub() = NativeCallbacks.record("onInitDCClub")
    @Implementation fun onDominiClubInfoUpdatedInternal() = NativeCallbacks.record("onDominiClubInfoUpdatedInternal")
    @Implementation fun sendLocalBallanceCallback() = NativeCallbacks.record("sendLocalBallanceCallback")
    @Implementation fun addResCallback() = NativeCallbacks.record("addResCallback")
    @Implementation fun subResCallback() = NativeCallbacks.record("subResCallback")
}

@Implements(DCActivity::class)
class DCActivityNativeShadow : ShadowActivity()
{
    @Implementation fun onDominiClubClosedCallback() = NativeCallbacks.record("onDominiClubClosedCallback")
    @Implementation fun onLoginCallback() = NativeCallbacks.record("onLoginCallback")
    @Implementation fun onRegistrationCallback() = NativeCallbacks.record("onRegistrationCallback")
}
