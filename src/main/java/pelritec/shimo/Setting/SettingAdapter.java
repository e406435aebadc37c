/*
 * Backs the settings list with a fixed row table in which null entries are spacer rows, the first
 * entry stands for the profile header and the last is the logout row. getItemViewType maps each
 * position to one of five row kinds. getView inflates the matching layout and fills it from
 * AppSettings, the private shared preferences and the package info. Taps on the avatar, the
 * version area, the plan button and the expired-trial link go to the SettingActionListener given
 * to setListener. The header's plan label view is kept so that setUserTypeText can change it after
 * the header row has been built.
 */
package pelritec.shimo.Setting;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pelritec.shimo.Core.hash.CircleCropTransformation;
import pelritec.shimo.shimowendang.AppSettings;
import pelritec.shimo.shimowendang.R;
import pelritec.shimo.shimowendang.ShiMoApplication;

import com.bumptech.glide.Glide;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.HashSet;

public class SettingAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;

    /**
     * Positions 1, 4 and 8 are null and become spacer rows. The entry at position 0 only marks the
     * header and is never shown as text. Position 9 is the logout row.
     */
    private static final String[] ITEMS = {"info", null, "修改邮箱", "修改密码", null, "通知设置", "意见反馈", "关于", null, "退出登录"};
    /**
     * Stays null until setListener is called; every click handler checks it, so taps before that
     * are dropped.
     */
    private SettingActionListener listener = null;
    /**
     * Assigned only while the header row is built, so setUserTypeText does nothing before the
     * header has been shown.
     */
    private TextView userTypeView = null;
    /**
     * Rows whose divider gets side margins: the five text rows 2, 3, 5, 6 and 7.
     */
    private HashSet<Integer> dividerPositions = new HashSet<>();

    public SettingAdapter(Activity activity) {
        inflater = activity.getLayoutInflater();
        context = activity;
        dividerPositions.add(2);
        dividerPositions.add(3);
        dividerPositions.add(5);
        dividerPositions.add(6);
        dividerPositions.add(7);
    }

    /**
     * Builds "versionName(versionCode)"; for example, name 3.0 and code 120 give "3.0(120)". Any
     * exception thrown during the package lookup leaves the empty string.
     */
    private String getVersionInfo() {
        String versionName = "";
        try {
            String pkName = context.getPackageName();
            versionName = context.getPackageManager().getPackageInfo(
                    pkName, 0).versionName +  "("
                    + context.getPackageManager().getPackageInfo(
                    pkName, 0).versionCode + ")";
        } catch (Exception e) {

        }
        return versionName;
    }

    /**
     * Compares AppSettings.getUserType(), the same value the header's button text is chosen from.
     */
    private boolean isEnterpriseTrial() {
        return AppSettings.getUserType().equals("企业版试用");
    }

    /**
     * Returns null for spacer positions and throws ArrayIndexOutOfBoundsException outside 0 to
     * ITEMS.length - 1.
     */
    public String getItemName(int position) {
        return ITEMS[position];
    }

    public void setListener(SettingActionListener listener) {
        this.listener = listener;
    }

    public void setUserTypeText(String text) {
        if (userTypeView != null)
            userTypeView.setText(text);
    }

    @Override
    public int getCount() {
        return ITEMS.length;
    }

    @Override
    public Object getItem(int position) {
        return getItemName(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Traced through the table: 0 gives 3 (header), 9 gives 2 (logout), 2 gives 1 (text row), 4
     * and 8 give 0 (spacer). Position 1 gives 4 for an enterprise trial user and 0 otherwise.
     */
    @Override
    public int getItemViewType(int position) {
        if (getItemName(position) == null)
            return position == 1 && isEnterpriseTrial() ? 4 : 0;
        else if (position == 0)
            return 3;
        else if (position == ITEMS.length - 1)
            return 2;
        else
            return 1;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns, 0 through 4.
        return 5;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each branch inflates a fresh layout for its row kind, so the passed convertView is
        // replaced rather than reused.
        int type = getItemViewType(position);

        if (type == 0) { // no display
            convertView = inflater.inflate(R.layout.item_setting_empty, null);
        } else if (type == 2) { // logout block
            convertView = inflater.inflate(R.layout.item_setting_logout, null);
        } else if (type == 1) { // normal item
            convertView = inflater.inflate(R.layout.item_setting, null);
            ((TextView) convertView.findViewById(R.id.setting_item_name_textView))
                    .setText(getItemName(position));
            // Gives the divider a copy of its layout params with the side margin on the left and
            // right, pinned to the row's bottom.
            if (dividerPositions.contains(position)) {
                View view = convertView.findViewById(R.id.setting_item_divider_view);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(view.getLayoutParams());
                // Reads resources through the application singleton, so ShiMoApplication.onCreate
                // must already have run.
                int padding = (int) ShiMoApplication.getInstance().getResources()
                        .getDimension(R.dimen.setting_item_margin_sides);
                layoutParams.setMargins(padding, 0, padding, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                view.setLayoutParams(layoutParams);
            }

            TextView textView = convertView.findViewById(R.id.setting_item_detail_textView);
            // Only the email row (2) and the about row (7) show a detail value; other rows keep
            // the detail view as the layout defines it.
            switch (position) {
                case 2:
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(AppSettings.TokenStore.getUserEmail());
                    break;
                case 7:
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(getVersionInfo());
                    break;
            }
        } else if (type == 3) { // info
            convertView = inflater.inflate(R.layout.item_setting_info, null);
            ImageView imageView = convertView.findViewById(R.id.setting_item_photo_imageView);

            // Avatar URL from the app's private preferences. Glide shows the default logo as a
            // placeholder and crops the loaded image to a circle.
            String avatar = ShiMoApplication.getInstance().getSharedPreferences(
                    "ShiMo.preference", Context.MODE_PRIVATE).getString(
                    "ShiMo.avatar", "");

            Glide
                    .with(context)
                    .load(avatar)
                    .placeholder(R.mipmap.default_user_logo)
                    .transform(new CircleCropTransformation(context))
                    .into(imageView);

            // Kept in the field for setUserTypeText. A later setUserTypeText call replaces the
            // whole text, including the trailing " |" added here.
            userTypeView = convertView.findViewById(R.id.tv_usertype);
            userTypeView.setText(AppSettings.getUserType() + " |");

            TextView userNameView = convertView.findViewById(R.id.tv_name);
            userNameView.setText(AppSettings.TokenStore.getUserName());

            convertView.findViewById(R.id.setting_version_layout)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            // Reports the click to the analytics agent before the listener is
                            // called.
                            VdsAgent.onClick(this, v);
                            if (listener != null)
                                listener.onVersionClick();
                        }
                    });

            TextView upgradeView = convertView.findViewById(R.id.tv_update);
            // The four known plan names map to codes 0 to 3 in the order they are listed, and
            // codes 1 and 2 share one label. Any other name leaves -1, so no case matches and the
            // button keeps the text its layout gives it.
            int usertype = -1;
            String planName = AppSettings.getUserType();
            // A switch on a String throws NullPointerException if getUserType() returns null.
            switch (planName) {
                case "个人免费版":
                    usertype = 0;
                    break;
                case "个人高级版":
                    usertype = 1;
                    break;
                case "企业版":
                    usertype = 2;
                    break;
                case "企业版试用":
                    usertype = 3;
                    break;
            }
            switch (usertype) {
                case 0:
                    upgradeView.setText("升级");
                    break;
                case 1:
                case 2:
                    upgradeView.setText("续费");
                    break;
                case 3:
                    upgradeView.setText("购买");
                    break;
            }

            upgradeView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    if (listener != null)
                        listener.onUpgradeClick();
                }
            });

            convertView.findViewById(R.id.setting_item_photo_imageView)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            if (listener != null)
                                listener.onPhotoClick();
                        }
                    });
        } else if (type == 4) { // expired warning
            // Reached only at position 1 for an enterprise trial user, as decided in
            // getItemViewType.
            convertView = inflater.inflate(R.layout.item_setting_expired, null, false);
            convertView.findViewById(R.id.tv_more).setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    if (listener != null)
                        listener.onExpiredClick();
                }
            });
        }
        return convertView;
    }
}
