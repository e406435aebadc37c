package pelritec.shimo.Home.update

/**
 * 服务器返回的更新信息。
 */
class UpdateInfo {

    /**
     * 版本号
     */
    var code = -1

    /**
     * 版本名称
     */
    var name: String = ""

    /**
     * 更新内容描述
     */
    var description = ""

    /**
     * APK下载链接
     */
    var url: String = ""

    /**
     * APK的md5
     */
    var md5: String = ""
    /**
     * 最低版本名称（如 "3.1.0"），低于它的主版本必须升级；没有时为空
     */
    var minVersion: String = ""

}
