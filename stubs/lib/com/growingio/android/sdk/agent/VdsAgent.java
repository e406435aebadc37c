// Stand-in for the GrowingIO analytics agent: the event hooks record nothing; showToast shows the
// toast, since instrumented code calls it in place of Toast.show().
package com.growingio.android.sdk.agent;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.Toast;

public class VdsAgent {
    /**
     * Records nothing here; GrowingIO's own agent tracks the click for its analytics.
     */
    public static void onClick(Object listener, View view) {
    }

    public static void onItemClick(Object listener, AdapterView<?> parent, View view, int position, long id) {
    }

    public static void onCheckedChanged(Object listener, RadioGroup group, int checkedId) {
    }

    public static void onOptionsItemSelected(Object owner, MenuItem item) {
    }

    public static void onNewIntent(Object activity, Intent intent) {
    }

    public static void onFragmentHiddenChanged(Object fragment, boolean hidden) {
    }

    public static void onFragmentResume(Object fragment) {
    }

    public static void onFragmentPause(Object fragment) {
    }

    public static void setFragmentUserVisibleHint(Object fragment, boolean isVisibleToUser) {
    }

    public static void showToast(Toast toast) {
        toast.show();
    }
}
