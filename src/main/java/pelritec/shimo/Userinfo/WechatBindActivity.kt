/*
 * Shows a nickname and avatar received through intent extras, then offers two follow-up screens:
 * creating an account or binding an existing one. The companion's createIntent packs the nickname,
 * avatar URL and union id into extras, and onCreate reads them back by the same keys. Both buttons
 * pass all three values on unchanged. The screen closes when the close icon is tapped or when a
 * BindSuccessEvent reaches onEventMainThread.
 */
package pelritec.shimo.Userinfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.RemoteException
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import pelritec.shimo.Core.hash.loadUserPhoto
import pelritec.shimo.shimowendang.BaseAppCompatActivity
import pelritec.shimo.shimowendang.R

class WechatBindActivity : BaseAppCompatActivity() {
    companion object IntentFactory {
        /**
         * The extra keys here must match the ones read in onCreate, since extras are the only way
         * these values reach the activity.
         */
        fun createIntent(context: Context, nickName: String, avatarUrl: String, unionId: String): Intent {
            val intent = Intent(context, WechatBindActivity::class.java)
            val bundle = Bundle()
            bundle.putString("nickName", nickName)
            bundle.putString("avatarUrl", avatarUrl)
            bundle.putString("unionId", unionId)
            intent.putExtras(bundle)
            return intent
        }
    }

    /**
     * Assigned only in onCreate from the extras; the private setters keep them read-only for other
     * classes.
     */
    var nickName: String = ""
        private set
    var avatarUrl: String = ""
        private set
    var unionId: String = ""
        private set
    /**
     * Each view is looked up on first access, so none may be touched before setContentView runs in
     * onCreate.
     */
    val close: ImageView by lazy {
        findViewById(R.id.wechat_bind_close) as ImageView
    }
    val userAvatar: ImageView by lazy {
        findViewById(R.id.wechat_bind_avatar) as ImageView
    }
    val userName: TextView by lazy {
        findViewById(R.id.wechat_bind_name) as TextView
    }
    val createAccount by lazy {
        findViewById(R.id.wechat_bind_create_account)
    }
    val bindAccount by lazy {
        findViewById(R.id.wechat_bind_shimo_account)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wechat_bind)
        val bundle = intent.extras
        unionId = bundle.getString("unionId")
        nickName = bundle.getString("nickName")
        avatarUrl = bundle.getString("avatarUrl")
        // An empty nickname hides the label with INVISIBLE, so it still keeps its space in the
        // layout.
        if (nickName.isNotEmpty()) {
            userName.text = nickName
            userName.visibility = View.VISIBLE
        } else {
            userName.visibility = View.INVISIBLE
        }
        userAvatar.loadUserPhoto(avatarUrl)

        close.setOnClickListener {
            finish()
        }
        createAccount.setOnClickListener {
            startActivity(CreateAccountActivity.createIntent(this, nickName, avatarUrl, unionId))
        }
        bindAccount.setOnClickListener {
            startActivity(BindAccountActivity.createIntent(this, nickName, avatarUrl, unionId))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    @Throws(RemoteException::class)
    override fun onEventMainThread(event: Any) {
        super.onEventMainThread(event)
        // Any other event is left to the superclass; a successful bind closes this screen.
        if (event is BindSuccessEvent) {
            finish()
        }
    }
}
