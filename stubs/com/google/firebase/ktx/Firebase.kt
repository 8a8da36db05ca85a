// Plain stand-in for the unavailable Firebase common KTX library (com.google.firebase:firebase-common-ktx):
// the receiver object for extensions such as Firebase.crashlytics. It has no members.
package com.google.firebase.ktx

object Firebase
