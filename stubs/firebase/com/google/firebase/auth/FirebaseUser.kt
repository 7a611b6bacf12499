// Stand-in for Firebase Authentication's FirebaseUser (firebase-auth is not served here): the
// signed-in user's id and email.
package com.google.firebase.auth

/**
 * Unlike Firebase's abstract FirebaseUser, this stub is built directly from a uid and an email.
 */
class FirebaseUser(val uid: String, val email: String?)
