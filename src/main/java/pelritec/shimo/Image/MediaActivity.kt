/*
 * Lets the user pick one image from the device's shared image store in a three-column grid,
 * optionally preview it, and return its file path to the caller. A background thread queries the
 * media store and posts the found paths to a main-thread Handler. The Handler appends them to
 * imagePaths and refreshes the grid. Selection callbacks from the adapter record the chosen path
 * and switch the two buttons' pressed look. Upload, or a confirmed preview, ends the activity with
 * the path in the "data" extra, or with RESULT_CANCELED when nothing is chosen.
 */
package pelritec.shimo.Image

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.Button
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.setCustomTitle
import pelritec.shimo.Core.hash.showToast
import pelritec.shimo.shimowendang.BaseAppCompatActivity
import pelritec.shimo.shimowendang.R
import java.io.File

class MediaActivity:BaseAppCompatActivity (),Handler.Callback, OnImageSelectListener {
    /**
     * Built on first use in onCreate; it is given imagePaths and reports taps back to this
     * activity through OnImageSelectListener.
     */
    val adapter by lazy {
        PhotoAdapter(this, imagePaths).apply {
            listener = this@MediaActivity
        }
    }
    private val recycleView by lazy {
        (findViewById(R.id.media_recycler_view) as RecyclerView).apply {
            setHasFixedSize(true)
            layoutManager = GridLayoutManager(this@MediaActivity,3)
        }
    }
    /**
     * The pressed look on both buttons marks that nothing is selected yet; onImageSelected clears
     * it and onSelectionCleared sets it again.
     */
    private val previewButton by lazy {
        (findViewById(R.id.preview_button) as Button).apply {
            isPressed =  true
        }
    }
    private val uploadButton by lazy {
        (findViewById(R.id.confirm_upload_button) as Button).apply {
            isPressed =  true
        }
    }
    /**
     * Path of the currently chosen image, or null when none; the preview and upload handlers and
     * finishWithResult read it.
     */
    var selectedImagePath:String? = null
        private set
    private var selectedIndex:Int? = null
    override fun onImageSelected(image: String, index: Int) {
        selectedImagePath = image
        selectedIndex = index
        previewButton.isPressed = false
        uploadButton.isPressed = false
    }

    override fun onSelectionCleared() {
        selectedImagePath = null
        selectedIndex = null
        previewButton.isPressed = true
        uploadButton.isPressed = true
    }

    /**
     * Created with no Looper argument, so it binds to the looper of the thread that first touches
     * it, and handleMessage runs on that thread.
     */
    private val handler by lazy {
        Handler(this)
    }

    /**
     * Only handleMessage changes this list, and it only appends; nothing here removes entries.
     */
    var imagePaths = ArrayList<String>()
        private set

    /**
     * Only a RESULT_OK from the preview screen finishes this screen; cancelling the preview
     * returns to the grid with the selection kept.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == REQUEST_PREVIEW&&resultCode == RESULT_OK)
        {
            Logger.info("preview","finish")
            finishWithResult()
        }
    }

    /**
     * Returns the chosen path in the "data" extra with RESULT_OK, or RESULT_CANCELED with no data
     * when nothing is selected.
     */
    private fun finishWithResult()
    {
        if(selectedImagePath == null)
        {
            setResult(RESULT_CANCELED)
        }
        else
        {
            val intent = Intent()
            intent.putExtra("data",selectedImagePath)
            setResult(RESULT_OK,intent)
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media)
        setCustomTitle(this,"选择图片上传")
        findViewById(R.id.back_button).setOnClickListener {
            finish()
        }
        recycleView.adapter = adapter
        // create the handler on the main thread before the loader thread uses it
        handler
        previewButton.isPressed = true
        uploadButton.isPressed = true
        // With no selection the click does nothing; otherwise the preview opens in local mode, and
        // its confirm comes back through onActivityResult.
        previewButton.setOnClickListener{
            selectedImagePath?.let {
                val intent = PreviewActivity.createIntent(this,it)
                startActivityForResult(intent, REQUEST_PREVIEW)
            }
        }
        uploadButton.setOnClickListener {
            finishWithResult()
        }
        loadImages()
    }

    fun loadImages()
    {
        // Without mounted external storage a toast is shown and the grid stays empty.
        when (Environment.getExternalStorageState()) {
            Environment.MEDIA_MOUNTED -> {
                // The content query runs off the main thread; only the finished list is passed
                // back through handler.
                Thread(Runnable {
                    val projection = arrayOf(MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.MIME_TYPE,
                            MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.DATE_MODIFIED)
                    // Selects JPEG, PNG and GIF rows, newest modification first, so the grid opens
                    // with the most recent images.
                    val cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projection,
                            MediaStore.Images.Media.MIME_TYPE + "=? or "
                                    + MediaStore.Images.Media.MIME_TYPE + "=? or "
                                    + MediaStore.Images.Media.MIME_TYPE + "=?",
                            arrayOf("image/jpeg", "image/png", "image/gif"), MediaStore.Images.Media.DATE_MODIFIED + " DESC")
                    val dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                    // Collected here and handed to the grid's list on the main thread.
                    val paths = ArrayList<String>()
                    while (cursor.moveToNext()) {
                        val url = cursor.getString(dataColumn)
                        // Rows whose path is null, or whose file no longer exists on disk, are
                        // skipped.
                        if (url != null && File(url).exists()) {
                            paths.add(url)
                        }
                    }
                    cursor?.close()
                    // The message's what is 0 and its obj is the path list; handleMessage does not
                    // check what.
                    handler.sendMessage(handler.obtainMessage(0, paths))
                }).start()
            }
            else -> {
                showToast(this,"暂无外部存储")
            }
        }
    }

    /**
     * Runs on the main thread; each delivered message appends, so a second loadImages call adds
     * every path again. Returning false lets the Handler's own handleMessage run as well.
     */
    override fun handleMessage(msg: Message): Boolean {
        @Suppress("UNCHECKED_CAST")
        imagePaths.addAll(msg.obj as ArrayList<String>)
        adapter.notifyDataSetChanged()
        return false
    }

    companion object {
        const val REQUEST_PREVIEW = 100

        fun createIntent(ctx:Context):Intent
        {
            return Intent(ctx,MediaActivity::class.java)
        }
    }
}
