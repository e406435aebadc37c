package pelritec.shimo.Setting

/**
 * Account Information Type
 */
enum class AccountInfoType (val value: Int) {
    /**
     * value is the int handed to ChangeInfoActivity.createIntent to say which account field to
     * change.
     */
    EMAIL(1),
    PASSWORD(2),
    NONE(0),

}
