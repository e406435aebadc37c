/*
 * Shows the user's notifications in a list, loads them from the server each time the activity
 * starts, and lets the user mark all of them read or open one. onStart calls loadNotifications,
 * which refills the adapter's message list and sets the empty view and the read-all button.
 * Tapping a row first asks the server whether the file is deleted; openNotification then marks the
 * notification read and either shows a toast or opens the document. The toolbar's custom view
 * supplies the back and read-all buttons.
 */
package pelritec.shimo.RecentMessage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import pelritec.shimo.Core.hash.Logger;
import pelritec.shimo.Core.socket.HttpManager;
import pelritec.shimo.Document.DocumentActivity;
import pelritec.shimo.Home.FileRepository;
import pelritec.shimo.model.FileEntry;
import pelritec.shimo.model.Notification;
import pelritec.shimo.model.NotificationListParser;
import pelritec.shimo.shimowendang.AppSettings;
import pelritec.shimo.shimowendang.BaseAppCompatActivity;
import pelritec.shimo.shimowendang.R;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.loopj.android.http.AsyncHttpResponseHandler;

import io.realm.Realm;

import java.util.Arrays;

import cz.msebera.android.httpclient.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends BaseAppCompatActivity {

    /**
     * Placeholder shown only while the loaded list is empty; its title text is set once in
     * onCreate.
     */
    private View emptyView;
    private RecentMessageAdapter adapter;
    private Button readAllButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent);

        ListView listView = (ListView) findViewById(R.id.recent_activity_listView);
        // The adapter owns the message list. loadNotifications refills it, and the item click
        // listener reads from it by position.
        adapter = new RecentMessageAdapter(getLayoutInflater());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new MessageItemClickListener());
        emptyView = findViewById(R.id.empty_folder_layout);
        TextView emptyTextView = emptyView.findViewById(R.id.empty_title);
        emptyTextView.setText("暂无通知消息");

        Toolbar toolbar = (Toolbar) findViewById(R.id.message_tool_bar);
        setSupportActionBar(toolbar);

        // Every stock action bar part is switched off, so the inflated custom view fills the bar
        // alone with its title, back button and read-all button.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);

            View customNav = getLayoutInflater().inflate(R.layout.layout_right_button_bar, null);
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ((TextView) customNav.findViewById(R.id.activity_title_text_view)).setText("通知");
            customNav.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    finish();
                }
            });
            readAllButton = customNav.findViewById(R.id.tool_right_button);
            readAllButton.setText("全部已读");
            readAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // The button is disabled at once, before the server answers, so further taps
                    // send no second request. The next loadNotifications sets it again from the
                    // parser's result.
                    markAllRead();
                    ((Button) v).setEnabled(false);
                    ((Button) v).setClickable(false);
                }
            });
            getSupportActionBar().setCustomView(customNav, layoutParams);
        }
    }

    /**
     * msg is the value returned by the is_delete endpoint. The read request is sent only for
     * unread notifications, and it runs regardless of which branch below is taken, so the
     * notification for a deleted or forbidden file is also marked read.
     */
    private void openNotification(String msg, final Notification notification) {
        if (!notification.getRead()) {
            // The notification id is passed as the extra argument next to the path. On success the
            // in-memory item is set to read and the list redraws.
            HttpManager.getInstance().request(this, null, "/api/notification/|GET", String.valueOf(notification.getId()), null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    notification.setRead(true);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.e(getClass().toString(), "error code: " + statusCode + " resp = " + (responseBody == null ? "" : new String(responseBody)));
                }
            });
        }

        // The toast depends on two fields. Folder 0 with file type 0 or -1 gives a file toast, and
        // any non-zero folder gives a folder toast. Folder 0 with any other file type shows
        // nothing.
        if (msg.contentEquals("is_delete")) {
            if (notification.getFolder() == 0) {
                if (notification.getFileType() == 0) {
                    VdsAgent.showToast(Toast.makeText(MessageActivity.this, "文档已被删除", Toast.LENGTH_SHORT));
                } else if (notification.getFileType() == -1){
                    VdsAgent.showToast(Toast.makeText(MessageActivity.this, "表格已被删除", Toast.LENGTH_SHORT));
                }
            } else {
                VdsAgent.showToast(Toast.makeText(MessageActivity.this, "文件夹已被删除", Toast.LENGTH_SHORT));
            }
        } else if (msg.contentEquals("not_allowed_access")){
            VdsAgent.showToast(Toast.makeText(MessageActivity.this, "您无权限访问该文档", Toast.LENGTH_SHORT));
        } else {
            // A local Realm copy of the file, found by GUID, supplies the role and type when it
            // exists. Otherwise the role is 0 when the notification's user id equals the
            // AppSettings user id (42 and "42" match) and 1 when it does not, and the type comes
            // from the notification.
            Realm realm = Realm.getDefaultInstance();
            FileRepository repo = new FileRepository(realm);
            FileEntry file = repo.findByGuid(notification.getFileGuid());
            int roleId = -1;
            int fileType;
            // 存在文件
            if (file != null) {
                roleId = FileRepository.FileParser.fileAction(file);
                fileType = file.getType();
            } else {
                if (AppSettings.getUserId().equals(String.valueOf(notification.getUserId()))) {
                    roleId = 0;
                } else {
                    roleId = 1;
                }
                fileType = notification.getFileType();
            }
            // Realm is closed before the Intent is built, and only int values read from the file
            // are used after this.
            realm.close();

            notification.getLink().indexOf("#");
            Intent intent = DocumentActivity.Companion.createIntent(MessageActivity.this, notification.getFileGuid(), notification.getTargetId(), notification.getFileName(), roleId, notification.getMessage(), false, fileType, false);
            // Uses request code 201. When this activity returns to the foreground, onStart reloads
            // the list.
            startActivityForResult(intent, 201);
        }
    }

    /**
     * On success, every message already in the adapter is set to read locally without a refetch. A
     * failure is ignored, and the button stays disabled from the click handler.
     */
    private void markAllRead() {
        HttpManager.getInstance().request(this, null, "/api/notification/all|GET", null, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                for (int i = 0; i < adapter.getMessages().size(); i++) {
                    adapter.getMessages().get(i).setRead(true);
                }
                adapter.notifyDataSetChanged();
                VdsAgent.showToast(Toast.makeText(MessageActivity.this, "全部已读", Toast.LENGTH_SHORT));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * The adapter list is cleared only on success, so a failed request leaves the previous list
     * and button state unchanged.
     */
    private void loadNotifications() {
        HttpManager.getInstance().request(MessageActivity.this, null, "/api/v2/notification?all=true|GET", null, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                Logger.Companion.info("recent message json", json);
                adapter.getMessages().clear();
                NotificationListParser parser = new NotificationListParser(json);
                // The parser appends into the list passed in, which was just emptied. Its Boolean
                // result sets both the enabled and the clickable state of the read-all button
                // below.
                Boolean hasUnread = parser.parseNotifications(adapter.getMessages());
                // The empty view shows only while the reloaded list is empty.
                emptyView.setVisibility(View.GONE);
                if (adapter.getMessages().size() <= 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                // Relies on the action bar branch in onCreate, the only place readAllButton is
                // assigned.
                readAllButton.setEnabled(hasUnread);
                readAllButton.setClickable(hasUnread);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Logger.Companion.error(getClass().toString(), Arrays.toString(responseBody));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loading in onStart rather than in onCreate refreshes the list each time the activity
        // becomes visible again, for example when returning from a document.
        loadNotifications();
    }

    private final class MessageItemClickListener implements AdapterView.OnItemClickListener {

        @Instrumented
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            VdsAgent.onItemClick(this, parent, view, position, id);
            // The notification is captured by position before the request, and the callback below
            // works on that captured object.
            final Notification notification = adapter.getMessage(position);
            // 判断文档是否删除
            HttpManager.getInstance().request(MessageActivity.this, null, "/api/file/is_delete|GET", "?guid=" + notification.getFileGuid(), null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // data.msg from the response goes to openNotification. A body without data or
                    // msg throws JSONException, which is only printed, so nothing opens and the
                    // notification stays unread.
                    String response = new String(responseBody);
                    String msg = "";
                    try {
                        JSONObject json = new JSONObject(response);
                        JSONObject data = json.getJSONObject("data");
                        msg = data.getString("msg");
                        openNotification(msg, notification);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // On failure the error is only logged; nothing opens and the read state is
                    // unchanged.
                    Log.e(getClass().toString(), "error code: " + statusCode + " resp = " + (responseBody == null ? "" : new String(responseBody)));
                }
            });
        }
    }
}
