/*
 * Formats the installed package's version name and code; for example, name 1.2 and code 35 give
 * "1.2 (D035)".
 */
package pelritec.shimo.Core.hash

import android.content.Context

fun Context.getVersionString(): String {
    val packageInfo = packageManager.getPackageInfo(packageName, 0)
    val version = packageInfo.versionName
    val versionCode = packageInfo.versionCode

    return "$version (D0${versionCode})"
}
