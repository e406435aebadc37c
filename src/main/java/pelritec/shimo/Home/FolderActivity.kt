package pelritec.shimo.Home

import pelritec.shimo.Core.aidl.IPushCallBack
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.model.FileEntry
import io.realm.Realm

/**
 * CreateDrawerListener builds a new DrawerCloseListener on every call, so no callback is shared
 * between drawers.
 */
class FolderActivity {
    internal object CreateDrawerListener : () -> DrawerCloseListener {
        override fun invoke() = DrawerCloseListener()
    }

    internal class LogPushCallback() : IPushCallBack.PushCallBackStub() {
        override fun onMessage(json: String?, type: Int, dataVersion: Int) {
            // A null json is logged under a fixed label, so logging never gets null.
            Logger.logger.log(json ?: "push json", "$type + $dataVersion")
        }
    }

    internal class DeleteTransaction(private val entry:FileEntry): Realm.Transaction{
        /**
         * Both transactions ignore the realm argument; entry must be a managed object of the realm
         * running this write transaction.
         */
        override fun execute(realm: Realm?) {
            entry.deleteFromRealm()
        }
    }

    internal class RemoveTransaction(private val entry:FileEntry): Realm.Transaction{
        override fun execute(realm: Realm?) {
            entry.deleteFromRealm()
        }
    }
}
