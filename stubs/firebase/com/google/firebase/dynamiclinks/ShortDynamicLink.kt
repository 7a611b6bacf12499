// Stand-in for Firebase Dynamic Links' ShortDynamicLink (see FirebaseDynamicLinks.kt).
package com.google.firebase.dynamiclinks

import android.net.Uri

/**
 * Firebase's ShortDynamicLink is an interface that also gives a preview link and warnings; this
 * one holds only shortLink.
 */
class ShortDynamicLink(val shortLink: Uri)
