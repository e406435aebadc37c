/*
 * Holds two separate member lists, one under fileList and one under folderList.
 */
package pelritec.shimo.model

class MemberInfoHolder {
    /**
     * Both lists stay null until assigned, so readers must treat null apart from empty.
     */
    var fileList: ArrayList<MemberInfo>? = null
    var folderList: ArrayList<MemberInfo>? = null
}
