/*
 * Marker interface with no members; types mark themselves by implementing it.
 */
package pelritec.shimo.Core

interface Marker
