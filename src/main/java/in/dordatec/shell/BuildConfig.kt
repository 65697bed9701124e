package `in`.dordatec.shell

object BuildConfig {
    /** This build carries no push (no SchoolPush class). */
    const val FCM_ENABLED = false
}
