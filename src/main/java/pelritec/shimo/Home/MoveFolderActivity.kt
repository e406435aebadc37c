/*
 * Lets the user pick a destination folder for a move and returns the choice to the caller.
 * createIntent packs the position, the moved file's name and its guid. onCreate reads them, fills
 * a list from FileRepository.queryChildren and becomes the adapter's listener. A tap writes the
 * target guid, moved guid, target id and shared flag into the intent and finishes with RESULT_OK.
 * FolderActivity reads those four keys in onActivityResult.
 */
package pelritec.shimo.Home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import pelritec.shimo.Core.hash.setCustomTitle
import pelritec.shimo.shimowendang.BaseAppCompatActivity
import pelritec.shimo.shimowendang.R
import io.realm.Realm

class MoveFolderActivity : BaseAppCompatActivity() , HomeItemListener{
    companion object {
        @JvmField
        val PARAM_POSITION = "move.param"

        fun createIntent(context: Context, position: Int, moveFileName: String, moveFileGuid: String): Intent {
            val intent = Intent(context, MoveFolderActivity::class.java)
            val bundle = Bundle()
            bundle.putInt(PARAM_POSITION, position)
            bundle.putString(FileRepository.NAME_KEY, moveFileName)
            bundle.putString(FileRepository.GUID_KEY, moveFileGuid)
            intent.putExtras(bundle)
            return intent
        }
    }

    private var position = -1
    private var moveFileName = ""
    private var moveFileGuid = ""
    private val realm = Realm.getDefaultInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_move_folder)
        setCustomTitle(this, "移动")
        try {
            val bundle = intent.getExtras()
            position = bundle.getInt(PARAM_POSITION)
            moveFileName = bundle.getString(FileRepository.NAME_KEY)
            moveFileGuid = bundle.getString(FileRepository.GUID_KEY)
        }catch (e:NullPointerException) {
            setResult(RESULT_CANCELED)
            finish()
        }
        (findViewById(R.id.move_folder_recycler_view) as RecyclerView).run {
            val adapter = HomeAdapter(layoutInflater, FileRepository(realm).queryChildren(position,moveFileGuid))
            this.layoutManager = LinearLayoutManager(this@MoveFolderActivity)
            this.adapter = adapter
            adapter.notifyDataSetChanged()
            adapter.listener = this@MoveFolderActivity
        }
    }

    override fun onDestroy() {
        realm.close()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()

    }

    override fun onResume() {
        super.onResume()

    }

    override fun onFileClicked(toGuid: String, id: Int, isShared: Boolean) {
        // The incoming intent is reused as the result, so its original extras travel back
        // alongside these four keys.
        intent.putExtra("toGuid",toGuid)
        intent.putExtra("moveGuid",moveFileGuid)
        intent.putExtra("moveFolderId",id)
        intent.putExtra("isShare",isShared)
        setResult(RESULT_OK,intent)
        finish()
    }
}
