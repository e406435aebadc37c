/*
 * Lets the user pick contacts from a list and invite them to the file whose id is held by the
 * shared ContactSearch instance. onCreate installs a custom action bar with a back button and a
 * save button, and onStart attaches the list listeners and fills the adapter with the session's
 * suggested contacts. Each tap on a list row toggles that contact in the adapter, and the floating
 * section title follows the selection count and the scroll position. Saving sends the selected ids
 * through ShareApi.inviteUsers. On success it adds the ids to the session's excluded ids and
 * closes the screen.
 */
package pelritec.shimo.Share

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.ActionBar
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import pelritec.shimo.Core.api.ShareApi
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.configureActionBar
import pelritec.shimo.Core.hash.showToast
import pelritec.shimo.Core.model.ContactSearch
import pelritec.shimo.Core.view.ConfirmDialog
import pelritec.shimo.Share.adapter.ContactSelectionAdapter
import pelritec.shimo.shimowendang.BaseAppCompatActivity
import pelritec.shimo.shimowendang.R
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented

class ContactActivity : BaseAppCompatActivity() {
        companion object {
            /**
             * Used only as the log tag for the scroll position logging in onScroll.
             */
            val searchTag: String = "share.search.activity";
            fun createIntent(context: Context) : Intent {
                return Intent(context, ContactActivity::class.java);
            }
        }

        /**
         * Both the back button's confirm dialog and the save button reach this method.
         */
        private fun saveContacts() {
            val selectedContacts = contactAdapter.getSelectedContacts()
            val fileId = ContactSearch.getInstance().fileId
            // With no selection or no shared file id, the screen closes without sending a
            // request.
            if (selectedContacts.size > 0 && fileId != null) {
                val contactIds = selectedContacts.map { item -> item.id }
                val api = ShareApi(this);
                api.setTitleRaw("保存中")
                // On success the invited ids are appended to the session's excluded ids, and this
                // step is skipped when that collection is null; only then does the screen close.
                api.successCallback = { obj ->
                    val excludeIds = ContactSearch.getInstance().excludedIds;
                    excludeIds?.addAll(contactIds)
                    showToast(this, "添加成功")
                    finish();
                }
                // On failure only a toast is shown and the screen stays open with the selection
                // intact.
                api.failureCallback = { data, code ->
                    showToast(this, "添加失败");
                }
                // The shared file id is sent as the invite target id.
                api.inviteUsers(fileId, contactIds.toTypedArray());

            } else {
                finish();
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_share_search);

            val toolbar = findViewById(R.id.search_tool_bar) as Toolbar;
            setSupportActionBar(toolbar);

            configureActionBar(this);

            // Inflated with no parent because setCustomView below attaches it with its own
            // full-size layout params.
            val buttonView = layoutInflater.inflate(R.layout.layout_right_button_bar, null);
            val layoutParam = ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

            buttonView.findViewById<TextView>(R.id.activity_title_text_view).setText("联系人");


            buttonView.findViewById<View>(R.id.back_button).setOnClickListener(object : View.OnClickListener {
                @Instrumented
                override fun onClick(view : View?) {
                    VdsAgent.onClick(this, view);

                    // With a selection, leaving goes through a confirm dialog whose action calls
                    // saveContacts, which finishes the activity itself; with nothing selected the
                    // screen closes at once.
                    if (contactAdapter.selectedCount != 0) {
                        val dialog = ConfirmDialog(this@ContactActivity, "保存当前选中的协作者", {
                            saveContacts()
                        })
                        dialog.show()
                    } else {


                        finish();
                    }
                }
            });

            val rightButton = buttonView.findViewById<Button>(R.id.tool_right_button)
            rightButton.setText("保存");
            rightButton.setOnClickListener(object : View.OnClickListener {
                @Instrumented
                override fun onClick(view : View?) {
                    VdsAgent.onClick(this, view);
                    this@ContactActivity.saveContacts();
                }
            });

            // When there is no support action bar, the custom title and buttons are never shown.
            val bar = supportActionBar;
            if (bar != null) {
                bar.setCustomView(buttonView, layoutParam);
            }

        }

        /**
         * Lazy, so the view is looked up on first use, which comes after setContentView in
         * onCreate.
         */
        private val firstTitleTextView : TextView by lazy {
            findViewById(R.id.first_section_textView) as TextView;
        }

        inner class ItemClickListener : AdapterView.OnItemClickListener {
             @Instrumented
             override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                 VdsAgent.onItemClick(this, parent, view, position, id);
                 // The count is read before toggling, because the header row's position depends on
                 // it. With 2 contacts selected, rows 0 and 1 are the selected contacts and row 2
                 // is the header, so a tap on row 2 returns early; with none selected the header
                 // is row 0.
                 val selectedCount = contactAdapter.selectedCount;
                 if (selectedCount > 0) {
                     // The section header sits at row selectedCount; tapping it selects nothing.
                     if (position == selectedCount) {
                         return;
                     }
                 } else {
                     if (position == 0) {
                         return;
                     }
                 }
                 contactAdapter.toggleSelection(position);
                 // The section title is shown only while at least one contact stays selected after
                 // the toggle.
                 if (contactAdapter.selectedCount == 0) {
                     firstTitleTextView.setVisibility(View.GONE);
                 } else {
                     firstTitleTextView.setVisibility(View.VISIBLE);
                 }
                 // Toggling can move rows between the selected and unselected sections, so the
                 // whole list is redrawn.
                 contactAdapter.notifyDataSetChanged();
             }
        }

        private val contactListView : ListView by lazy {
            findViewById(R.id.shimo_contact_listView) as ListView;
        }

        private val contactAdapter : ContactSelectionAdapter by lazy {

             ContactSelectionAdapter(layoutInflater);
        }

        /**
         * The same singleton that saveContacts reads for the file id and the excluded ids.
         */
        private val appSession : ContactSearch = ContactSearch.getInstance();

        override fun onStart() {
            super.onStart()

            // The listeners are set again on every start; each setter replaces the previous
            // listener.
            contactListView.setOnItemClickListener(ItemClickListener())

            contactListView.setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {

                }

                // The title switches label once the first visible row is past the header. With 2
                // selected, firstVisibleItem 3 shows the contacts label; firstVisibleItem 1 shows
                // the selected label, visible because the count is above zero.
                override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                    Logger.info(searchTag, "firstVisibleItem" + firstVisibleItem);
                    if (firstVisibleItem > contactAdapter.selectedCount) {
                        firstTitleTextView.setVisibility(View.VISIBLE);
                        firstTitleTextView.setText("石墨联系人");

                    } else {
                        firstTitleTextView.setText("已选联系人");

                        if (contactAdapter.selectedCount > 0) {
                            firstTitleTextView.setVisibility(View.VISIBLE);
                        } else {
                            firstTitleTextView.setVisibility(View.GONE);
                        }
                    }

                }
            })

            // Suggested contacts are added to the adapter on the first start only.
            contactListView.setAdapter(contactAdapter);
            val suggestedContacts = appSession.getSuggestedContacts();
            // A null suggestion list leaves the adapter unchanged.
            if (suggestedContacts != null && contactAdapter.contactList.isEmpty()) {
                contactAdapter.addContacts(suggestedContacts);
            }

        }

}
