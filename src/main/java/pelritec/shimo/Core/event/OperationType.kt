/*
 * Names three operations with non-consecutive private codes: 1, 3 and 4.
 */
package pelritec.shimo.Core.event

enum class OperationType(private val code: Int) {
    Create(1),
    Delete(3),
    Update(4),
}
