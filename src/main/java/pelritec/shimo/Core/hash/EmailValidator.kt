/*
 * Validates an email address against Android's built-in EMAIL_ADDRESS pattern, which must match
 * the whole text.
 */
package pelritec.shimo.Core.hash

import android.util.Patterns

object EmailValidator {
    fun isValidEmailAddress(text: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(text).matches()
}
