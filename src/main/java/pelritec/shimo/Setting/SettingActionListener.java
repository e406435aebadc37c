/*
 * Callbacks the settings adapter fires when header or warning controls are tapped.
 */
package pelritec.shimo.Setting;

public interface SettingActionListener {
    void onVersionClick();
    void onPhotoClick();
    void onExpiredClick();
    void onUpgradeClick();
}
