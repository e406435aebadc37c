/*
 * Stores the signed-in user's profile, tokens and app flags in one private SharedPreferences file,
 * all held in the TokenStore companion. The file and a single shared Editor are opened the first
 * time the companion is touched, which reads ShiMoApplication.instance. Each setter puts one value
 * and commits it at once; only setNeedLogin uses apply instead. Getters fall back to an empty
 * string, false, -1 or a fixed user-type string when a key was never written. clearAll wipes the
 * whole file, and buildUserInfo turns the stored profile into a Contact.
 */
package pelritec.shimo.shimowendang

import android.app.Activity
import android.content.SharedPreferences

import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.model.Contact
import pelritec.shimo.model.VerifyState

class AppSettings {

    companion object TokenStore {

        @JvmField val preferenceName:String = "ShiMo.preference"
        @JvmField val avatarKey:String = "ShiMo.avatar"
        private val usernameKey:String = "ShiMo.username"
        private val idKey:String = "ShiMo.id"
        private val emailKey:String = "ShiMo.email"
        private val statusKey:String = "ShiMo.status"
        private val rememberMeTokenKey:String = "ShiMo.rememberMeToken"
        private val isLoginKey:String = "ShiMo.isLogin"
        private val namepyKey:String = "ShiMo.namepy"
        private val appStatusKey:String = "ShiMo.appStatus"
        private val serviceKey:String = "ShiMo.service"
        /**
         * Unlike the other keys, this one lacks the "ShiMo." prefix; both setPushOpen and
         * setLoggedIn write it.
         */
        private val pushOpenKey:String = "push.open.key"
        private val accessTokenKey:String = "ShiMo.accessToken"
        private val refreshTokenKey:String = "ShiMo.refreshToken"
        private val tokenTypeKey:String = "ShiMo.tokenType"
        private val expiresInKey:String = "ShiMo.expiresIn"
        private val userTypeKey:String = "ShiMo.userType"
        private val ignoreKey:String = "ShiMo.ignore"
        private val needLoginKey:String = "ShiMo.needLogin"

        /**
         * Opened once per process, and every getter below reads this same instance.
         */
        private val preferences:SharedPreferences = ShiMoApplication.instance.getSharedPreferences(preferenceName, Activity.MODE_PRIVATE)
        /**
         * All setters reuse this one Editor, and each setter flushes its own put with commit or
         * apply before returning.
         */
        private val editor:SharedPreferences.Editor = preferences.edit()

        public fun setIgnoredVersionCode(versionCode:Int){
            // Stored as an Int under ignoreKey; getIgnoredVersionCode reads it back, -1 when never set.
            editor.putInt(ignoreKey,versionCode)
            editor.commit()
        }
        public fun setExpiresIn(expiresIn:Long){
            editor.putLong(expiresInKey,expiresIn)
            editor.commit()
        }
        public fun setUserType(type:String){
            editor.putString(userTypeKey,type)
            editor.commit()
        }
        /**
         * Push is forced on whether the flag is set or cleared, so setLoggedIn(false) still leaves
         * isPushOpen() returning true.
         */
        public fun setLoggedIn(isLogged:Boolean){
            editor.putBoolean(isLoginKey, isLogged)
            editor.putBoolean(pushOpenKey,true)
            editor.commit()
        }
        @JvmStatic
        public fun getUserType():String{
            var  userType:String = preferences.getString(userTypeKey,"个人免费版")
            return userType
        }
        public fun setAccessToken(token:String){
            editor.putString(accessTokenKey,token)
            editor.commit()
        }
        public fun setAppStatus(isOK:Boolean){
            editor.putBoolean(appStatusKey, isOK)
            editor.commit()
        }
        public fun setRefreshToken(token:String){
            editor.putString(refreshTokenKey,token)
            editor.commit()
        }
        public fun setService(isOpen:Boolean){
            editor.putBoolean(serviceKey, isOpen)
            editor.commit()
        }

        /**
         * Returns an empty string until setAccessToken runs or after clearAll; the other String
         * getters behave the same way for their keys.
         */
        public fun getAccessToken():String{
            return preferences.getString(accessTokenKey,"")
        }

        public fun setTokenType(type:String){
            editor.putString(tokenTypeKey,type)
            editor.commit()
        }

        public fun setPushOpen(isOpen:Boolean){
            editor.putBoolean(pushOpenKey, isOpen)
            editor.commit()
        }

        public fun getRefreshToken():String{
            return preferences.getString(refreshTokenKey,"")
        }

        public fun setNamepy(py:String){
            editor.putString(namepyKey, py)
            editor.commit()
        }
        public fun getNamepy():String{
            return preferences.getString(namepyKey,"")
        }
        /**
         * The id is kept as a String under idKey, separate from the Int written by setIgnoredVersionCode.
         */
        public fun setUserId(id:String){
            editor.putString(idKey, id)
            editor.commit()
        }
        /**
         * Exposed as a static method for Java callers, like getUserType.
         */
        @JvmStatic
        public fun getUserId():String{
            return preferences.getString(idKey,"")
        }

        public fun setUserName(name:String){
            editor.putString(usernameKey, name)
            editor.commit()
        }
        public fun getUserName():String{
            return preferences.getString(usernameKey,"")
        }
        public fun setUserEmail(email:String){
            editor.putString(emailKey, email)
            editor.commit()
        }
        public fun getUserEmail():String{
            return preferences.getString(emailKey,"")
        }
        public fun setStatus(status:String){
            editor.putString(statusKey,status);
            editor.commit()
        }
        public fun getAvatar():String{
            return preferences.getString(avatarKey,"")
        }

        public fun setAvatar(avatar:String){
            editor.putString(avatarKey,avatar)
            editor.commit()
        }

        public fun getRememberMeToken():String{
            return preferences.getString(rememberMeTokenKey,"")
        }

        public fun setRememberMeToken(rememberMeToken:String){
            editor.putString(rememberMeTokenKey,rememberMeToken)
            editor.commit()
        }

        /**
         * The flag is read twice, once for the debug log and once for the result, and is false
         * until setLoggedIn(true) has run.
         */
        public fun isLoggedIn():Boolean{
            Logger.debug("is login",preferences!!.getBoolean(isLoginKey, false).toString())
            return preferences!!.getBoolean(isLoginKey, false)
        }

        /**
         * False until setAppStatus(true) has been stored.
         */
        public fun isAppStatusOk():Boolean{
            return preferences!!.getBoolean(appStatusKey, false)
        }

        public fun isServiceEnabled():Boolean{
            return preferences!!.getBoolean(serviceKey, false)
        }

        public fun isPushOpen():Boolean{
            return preferences!!.getBoolean(pushOpenKey, false)
        }

        /**
         * Set while the socket server asks for a new login; Notification_v2 messages are dropped then.
         * Written on socket.io's one event thread, which serves every socket: apply() keeps it from
         * waiting on a disk write (a commit queued behind another write can wait there for good).
         */
        public fun setNeedLogin(needLogin:Boolean){
            editor.putBoolean(needLoginKey, needLogin)
            editor.apply()
        }

        public fun isNeedLogin():Boolean{
            return preferences!!.getBoolean(needLoginKey, false)
        }

        /**
         * Removes every key in this file, not just the login data, so afterwards isPushOpen() is
         * false and getIgnoredVersionCode() is -1.
         */
        public fun clearAll(){
            editor.clear()
            editor.commit()
        }

        /**
         * 根据本地保存的用户信息构建联系人
         */
        public fun buildUserInfo(): Contact{
            // owner and status are fixed values here, and the value written by setStatus is not
            // read.
            var contact: Contact = Contact()
            // Requires a numeric id saved via setUserId; the empty default makes toInt()
            // throw NumberFormatException.
            contact.id = getUserId().toInt()
            contact.avatar = getAvatar()
            contact.owner = false
            contact.email = getUserEmail()
            contact.name = getUserName()
            contact.status = VerifyState.VERIFIED.code
            contact.pinyin = getNamepy()
            return contact
        }

        /**
         * Returns -1 when no version was ever ignored, so a comparison against any real version
         * code will not match it.
         */
        public fun getIgnoredVersionCode():Int{
            return preferences!!.getInt(ignoreKey, -1)
        }

    }
}
