/*
 * Shows a rounded action menu for one FileEntry and forwards the tapped action, with that entry,
 * to menuListener. onCreate wires the seven action buttons and labels the favour button from
 * file.pinned. It then settles each row's visibility from the layout defaults, then layoutType,
 * then fileSource, so a later step can override an earlier one. Each click dismisses the menu
 * before the callback fires.
 */
package pelritec.shimo.Core.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.dpToPx
import pelritec.shimo.Core.hash.setRoundedBackground
import pelritec.shimo.Home.FileRepository
import pelritec.shimo.Home.FileSource
import pelritec.shimo.Home.UserSession
import pelritec.shimo.model.FileEntry
import pelritec.shimo.shimowendang.AppSettings
import pelritec.shimo.shimowendang.R
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented

/**
 * Per-file action menu. layoutType sets delete/quit visibility and fileSource then adjusts move,
 * copy, share and delete, in that order.
 */
internal class FileMenuDialog(private val context: Context,private val layoutType:Int, private val file:FileEntry,
                     private val fileSource: FileSource): Dialog(context, R.style.dialog_theme), View.OnClickListener
{

    // Set this before the user taps; while it is null, taps only dismiss the menu.
    var menuListener: FileActionListener? = null


    @Instrumented
    override fun onClick(v: View?) {
        VdsAgent.onClick(this, v)
        // dismiss() precedes the callback in every case, including ids with no matching branch.
        dismiss()
        when (v?.id) {
            R.id.folder_menu_rename_button -> {
                menuListener?.onRename(file)
            }
            R.id.folder_menu_delete_button -> {
                menuListener?.onDelete(file)
            }
            R.id.folder_menu_share_button -> {
                menuListener?.onShare(file)
            }
            R.id.folder_menu_move_button -> {
                menuListener?.onMove(file)
            }
            R.id.folder_menu_quit_button -> {
                menuListener?.onQuit(file)
            }
            R.id.folder_menu_favour_button -> {
                menuListener?.onFavour(file)
            }
            R.id.folder_menu_copy_button -> {
                menuListener?.onCopy(file)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_document_function)
        setRoundedBackground(findViewById(R.id.background_layout), Color.parseColor("#ffffff"), dpToPx(2, context).toFloat())

        val quitLayout = findViewById<View>(R.id.folder_menu_quit_layout)
        val deleteLayout = findViewById<View>(R.id.folder_menu_delete_layout)
        val copyLayout = findViewById<View>(R.id.folder_menu_copy_layout)
        val moveLayout = findViewById<View>(R.id.folder_menu_move_layout)
        val shareLayout = findViewById<View>(R.id.folder_menu_share_layout)
        findViewById<View>(R.id.folder_menu_rename_button).setOnClickListener(this)
        findViewById<View>(R.id.folder_menu_delete_button).setOnClickListener(this)
        findViewById<View>(R.id.folder_menu_move_button).setOnClickListener(this)
        findViewById<View>(R.id.folder_menu_share_button).setOnClickListener(this)
        findViewById<View>(R.id.folder_menu_quit_button).setOnClickListener(this)
        findViewById<View>(R.id.folder_menu_copy_button).setOnClickListener(this)
        val favourButton = findViewById<Button>(R.id.folder_menu_favour_button)
        favourButton.setOnClickListener(this)


        // The favour label toggles: a pinned file shows the unstar text and an unpinned one the
        // star text, while onFavour is called the same way for both.
        if (file.pinned) favourButton.setText("取消标星")
        else favourButton.setText("标星")


        Logger.info("layout type", " = $layoutType")
        // Values other than -1, 0 and 1 change nothing here; -1 forces delete visible but leaves
        // quit as the layout declares it.
        when(layoutType) {
            -1 -> {
                deleteLayout.setVisibility(View.VISIBLE)
            }
            0 -> {
                deleteLayout.setVisibility(View.VISIBLE)
                quitLayout.setVisibility(View.GONE)
            }
            1 -> {
                quitLayout.setVisibility(View.VISIBLE)
                deleteLayout.setVisibility(View.GONE)
            }
        }

        when(fileSource) {
            // Personal files keep share as the layout sets it; copy appears for DOC_TYPE or
            // SHEET_TYPE, so a folder shows move but not copy.
            FileSource.PERSONAL -> {
                moveLayout.setVisibility(View.VISIBLE)
                if (file.type == FileRepository.DOC_TYPE || file.type == FileRepository.SHEET_TYPE) {
                    copyLayout.setVisibility(View.VISIBLE)
                } else {
                    copyLayout.setVisibility(View.GONE)
                }
            }
            // For team files the delete row is recomputed below, replacing the layoutType choice:
            // with layoutType 0, a non-admin viewing a file whose level is not their id loses
            // delete. Quit keeps its layoutType value.
            FileSource.TEAM -> {
                moveLayout.setVisibility(View.GONE)
                // For team files, share, and delete below, are shown whenever the user is a team
                // admin.
                shareLayout.setVisibility(if (UserSession.isAdmin()) View.VISIBLE else View.GONE)
                // Unlike personal files, only DOC_TYPE team files get copy; a team sheet hides it.
                copyLayout.setVisibility(if (file.type == FileRepository.DOC_TYPE) View.VISIBLE else View.GONE)
                // AppSettings.getUserId() must hold an integer string, or parseInt throws
                // NumberFormatException from onCreate. Delete also shows when file.level (the
                // owner's user id) equals that number.
                deleteLayout.setVisibility(if (file.level == Integer.parseInt(AppSettings.getUserId()) || UserSession.isAdmin()) View.VISIBLE else View.GONE)
            }
            // Favourite and recent lists hide move and copy, leaving share, delete and quit as the
            // earlier steps set them.
            FileSource.FAVOUR -> {
                moveLayout.setVisibility(View.GONE)
                copyLayout.setVisibility(View.GONE)
            }
            FileSource.RECENT -> {
                moveLayout.setVisibility(View.GONE)
                copyLayout.setVisibility(View.GONE)
            }
            else -> {}
        }

        // Tapping outside the menu dismisses it without any callback.
        setCanceledOnTouchOutside(true)
    }
}
