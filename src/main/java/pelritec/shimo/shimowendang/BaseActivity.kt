/*
 * Plain Activity base that registers itself with the default EventBus on create and unregisters on
 * destroy. While registered, it receives events on the main thread: "logout" finishes every
 * subclass except one whose class name contains FolderActivity, and "exit" finishes all of them.
 */
package pelritec.shimo.shimowendang

import android.app.Activity
import android.os.Bundle

import de.greenrobot.event.EventBus

open class BaseActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this)
        }
    }

    fun onEventMainThread(event:Any) {
        if(event=="logout"){//退出
            // FolderActivity 在退出登录时不关闭
            if(!localClassName.contains("FolderActivity")){
                finish()
            }
        }else if(event=="exit"){//完全退出
            finish()
        }
    }

    override fun onResume() {
        super.onResume();
    }

    override fun onPause() {
        super.onPause();
    }
}
