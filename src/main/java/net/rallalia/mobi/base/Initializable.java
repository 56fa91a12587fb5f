/*
 * Declares three setup hooks; BaseActivity calls initData on resume and on notifications.
 */
package net.rallalia.mobi.base;

public interface Initializable {

    void initViews();
    void initUI();
    void initData();
}
