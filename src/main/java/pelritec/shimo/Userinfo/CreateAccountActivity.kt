/*
 * Completes an account registration for a user whose nickname, avatar URL and union id arrive as
 * intent extras, then logs that user in. onCreate reads the extras, pre-fills the name field, and
 * wires the submit button to submitRegistration. submitRegistration validates the form and POSTs
 * it through AccountApi. A successful response flows through parseResponse, handleLoginResponse
 * and saveUserInfo into login, which stores tokens, posts BindSuccessEvent and closes the screen.
 * AppSettings is the shared state: profile fields are written first, then tokens once login
 * succeeds.
 */
package pelritec.shimo.Userinfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import pelritec.shimo.Core.api.AccountApi
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.loadUserPhoto
import pelritec.shimo.Core.hash.showToast
import pelritec.shimo.Core.socket.HttpManager
import pelritec.shimo.Home.RequestResult
import pelritec.shimo.shimowendang.AppSettings
import pelritec.shimo.shimowendang.R
import com.loopj.android.http.RequestParams
import de.greenrobot.event.EventBus
import org.json.JSONObject

class CreateAccountActivity: AppCompatActivity() {


    /**
     * Set once in onCreate from the extras and sent unchanged as "avatar" and "union_id" in the
     * registration request.
     */
    private var avatarUrl: String = ""
    private var unionId: String = ""

    companion object IntentFactory{
        const val TAG="create.account.activity"

        /**
         * The three keys must match the ones onCreate reads back. onCreate expects each of them to
         * be present.
         */
        fun createIntent(context:Context, nickName:String, avatarUrl:String, unionId:String):Intent{
            return Intent(context, CreateAccountActivity::class.java).apply {
                putExtras(Bundle().apply {
                    putString("nickName", nickName)
                    putString("avatarUrl", avatarUrl)
                    putString("unionId", unionId)
                })
            }
        }
    }

    /**
     * These views are looked up lazily on first access, so they must only be touched after
     * setContentView in onCreate, and the layout must contain each id.
     */
    val back: ImageView by lazy {
        findViewById(R.id.create_account_back) as ImageView
    }


    val userAvatar: ImageView by lazy{
        findViewById(R.id.create_account_avatar) as ImageView
    }


    val createAccount: Button by lazy{
        findViewById(R.id.create_account_login_button) as Button
    }


    private val createEmailEditText: EditText by lazy{
        findViewById(R.id.create_account_email_edit_text) as EditText
    }
    private val createPasswordEditText: EditText by lazy{
        findViewById(R.id.create_account_password_edit_text) as EditText
    }
    private val createNameEditText: EditText by lazy{
        findViewById(R.id.create_account_name_edit_text) as EditText
    }

    /**
     * Any top-level code other than 1 falls through to the data.error check. For example,
     * {"code":0,"data":{"error":0}} gives SUCCESS and {"code":0,"data":{"error":1}} gives FAILED.
     * A missing key throws JSONException, and the success callback does not catch it around this
     * call.
     */
    private fun parseResponse(json:JSONObject):RequestResult{
        return if (json.getInt("code") == 1){
            RequestResult.FAILED
        }else if(json.getJSONObject("data").getInt("error")==1){
            RequestResult.FAILED
        }else{
            RequestResult.SUCCESS
        }
    }
    private fun logRequestFailed(result:RequestResult){
        Logger.debug(TAG, "requestFileFailed," + "type:${result}")
    }

    /**
     * A null message falls back to the generic request-error string resource.
     */
    private fun showError(message:String?){
        if (message == null) {
            showToast(this,
                    resources.getString(R.string.user_request_error_string)
            )
        }else{
            showToast(this, message)
        }
    }

    /**
     * Trades the user id and remember-me token saved by saveUserInfo for access and refresh
     * tokens.
     */
    private fun login(id:String?, token:String?){
        var api = AccountApi(this)
        api.setTitleRaw("登录中")
        api.successCallback = {
            json ->
            val jsonObject = JSONObject(json)
            AppSettings.setTokenType(jsonObject.getString("token_type"))
            AppSettings.setAccessToken(jsonObject.getString("access_token"))
            AppSettings.setRefreshToken(jsonObject.getString("refresh_token"))
            AppSettings.setExpiresIn(System.currentTimeMillis() + jsonObject.getLong("expires_in"))

            EventBus.getDefault().post(BindSuccessEvent(true))

            this.finish()
            this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        // Reverts the logged-in flag that saveUserInfo set to true just before this request.
        api.failureCallback = {
            json, e ->
            showError(null)
            AppSettings.setLoggedIn(false)
        }
        // From saveUserInfo both values come from getString, so they are non-null there. The else
        // branch only shows the generic error.
        if (id != null && token != null) {
            api.loginWithRememberToken(id, token)
        }else{
            showError(null)
        }
    }


    /**
     * Only the "data" object is handed on, and it must hold rememberMeToken and userInfo.
     */
    private fun handleLoginResponse(json:JSONObject){
        val data =  json.getJSONObject("data")
        Logger.debug(TAG, "dataArray:"+data)
        saveUserInfo(data)
    }
    /**
     * The AppSettings writes happen one at a time, so if a later getString throws for a missing
     * key, the earlier fields stay written and login is never reached.
     */
    private fun saveUserInfo(json:JSONObject){

        val rememberMeToken = json.getString("rememberMeToken")
        val userInfo = json.getJSONObject("userInfo")

        val email: String = userInfo.getString("email")
        val name: String = userInfo.getString("name")
        val id = userInfo.getString("id")
        //一系列赋值
        AppSettings.setAvatar(userInfo.getString("avatar"))
        AppSettings.setUserId(id)
        AppSettings.setUserName(name)
        AppSettings.setUserEmail(email)
        AppSettings.setNamepy(userInfo.getString("name_pinyin"))
        AppSettings.setStatus(userInfo.getString("status"))
        AppSettings.setRememberMeToken(rememberMeToken)
        AppSettings.setLoggedIn(true)
        Logger.debug("login info", "set finish")
        // Cookies are synced after the settings are written and before the login request goes out.
        HttpManager.syncCookies()

        //登录
        login(id, rememberMeToken)
    }

    /**
     * The checks run in a fixed order: a blank name, then an empty email, then password length.
     * Length limits are inclusive: 5 characters is rejected, while 6 and 20 are accepted. The
     * email is checked only for being non-empty.
     */
    private fun submitRegistration(){
        val email = createEmailEditText.text.toString()
        val name = createNameEditText.text.toString()
        val password = createPasswordEditText.text.toString()
        if (name.isBlank()) {
            showToast(this, "昵称不合法")
        }else if(email.isNotEmpty()){
            if (password.length < 6 || password.length > 20){
                showToast(this, "请保持密码长度在6 ~ 20位")
            }else{
                val api = AccountApi(this)
                api.setTitleRaw("提交中")
                // This callback can still receive a body that reports failure, so parseResponse
                // decides between saving the user and showing errors.
                api.successCallback = {
                    json ->
                    val obj = JSONObject(json)
                    val result = parseResponse(obj)
                    when(result){
                        RequestResult.SUCCESS -> handleLoginResponse(obj)
                    //上面是成功
                        else -> {
                            logRequestFailed(RequestResult.FAILED)
                            try{
                                // The messages are expected in data.errors. If that object or path
                                // is missing, the catch below shows "注册失败".
                                val errors = obj.getJSONObject("data").getJSONObject("errors")
                                val keys = errors.keys()
                                val keyArray = java.util.ArrayList<String>()
                                while(keys.hasNext()){
                                    keyArray.add(keys.next().toString())
                                }
                                if (keyArray.isNotEmpty()){
                                    var errorMessage = ""
                                    // errorMessage is overwritten on every key, so the last key
                                    // decides. A later key other than email turns the message back
                                    // into "注册失败".
                                    for (key in keyArray){
                                        // For an "email" key the text is read from
                                        // errors.email.msg. If that field is missing, the
                                        // exception is caught and the generic failure toast
                                        // appears.
                                        when(key){
                                            "email" -> {
                                                errorMessage = errors.getJSONObject("email").getString("msg")
                                            }
                                            else -> {
                                                errorMessage = "注册失败"
                                            }
                                        }
                                    }
                                    // errorMessage can only be empty here when the server sent an
                                    // empty email msg.
                                    if (errorMessage != ""){
                                        showToast(this, errorMessage)
                                    }else{
                                        showToast(this, "注册失败")
                                    }
                                }else{
                                    showToast(this, "注册失败")
                                }
                            }catch (e:Exception){
                                showToast(this, "注册失败")
                            }
                        }
                    }
                }
                // Only a string under data.errors.msg is shown, and every other key is ignored. A
                // body that is not JSON or lacks that path falls back to "网络错误".
                api.failureCallback = {
                    json,e ->
                    logRequestFailed(RequestResult.FAILED)
                    try{
                        val errors = JSONObject(json).getJSONObject("data").getJSONObject("errors")
                        val keys = errors.keys()
                        val keyArray = java.util.ArrayList<String>()
                        while(keys.hasNext()){
                            keyArray.add(keys.next().toString())
                        }
                        if (keyArray.isNotEmpty()){
                            var errorMessage = ""
                            // If several keys are present, the last "msg" seen wins. Other keys
                            // leave errorMessage unchanged.
                            for (key in keyArray ){
                                when(key) {
                                    "msg" ->{
                                        errorMessage = errors.getString(key)
                                    }
                                    else->{
                                        
                                    }
                                }
                            }
                            if (errorMessage != ""){
                                showToast(this, errorMessage)
                            }else{
                                showToast(this, "网络错误")
                            }
                        }else{
                            showToast(this, "网络错误")
                        }
                    }catch (e: Exception){
                        showToast(this, "网络错误")
                    }
                }
                // The form values are sent as typed, except the name, which has only passed the
                // non-blank check.
                val requestParams = RequestParams()
                requestParams.put("union_id", unionId)
                requestParams.put("name", name)
                requestParams.put("avatar", avatarUrl)
                requestParams.put("email", email)
                requestParams.put("password", password)
                // The path and the method are joined in a single string that is passed to
                // AccountApi.request as is, with null as the second argument.
                api.request("/api/register|POST", null, requestParams)
            }
        }else{
            showToast(this, "请输入邮箱")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_account)

        // This depends on the extras written by createIntent. The stored union id and avatar URL
        // are reused later when the form is submitted.
        val bundle = intent.extras
        unionId = bundle.getString("unionId")
        val nickName = bundle.getString("nickName")
        avatarUrl = bundle.getString("avatarUrl")


        // A non-blank nickname pre-fills the name field, with the cursor placed after the last
        // character.
        if (nickName.isNotBlank()){
            createNameEditText.setText(nickName)
            createNameEditText.setSelection(createNameEditText.length())
        }
        userAvatar.loadUserPhoto(avatarUrl)
        back.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                this@CreateAccountActivity.finish()
            }
        })

        // Each tap runs the full validation again and, if it passes, sends a new registration
        // request.
        createAccount.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                submitRegistration()
            }
        })
    }
}
