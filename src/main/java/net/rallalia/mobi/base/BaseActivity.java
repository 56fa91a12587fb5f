/*
 * Tracks resumed activities in a static list so that app-wide events reach whichever screens are
 * visible. onResume registers each activity and onPause unregisters it, and the first registration
 * starts the application alarm. notifyObservers and setIndeterminateProgress post initData or a
 * progress refresh to each listed activity's UI thread, so they can be called from any thread. The
 * shared progress flag is reapplied on every resume.
 */
package net.rallalia.mobi.base;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.rallalia.mobi.TechLinkApplication;

public abstract class BaseActivity extends Activity implements Initializable {

    /**
     * The list is copy-on-write, so loops iterate over a snapshot while activities are added or
     * removed.
     */
    private static List<BaseActivity> observers = new CopyOnWriteArrayList<>();
    private static boolean showProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, so subclasses set their layout after calling
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The action bar's up button behaves like back.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public static void notifyObservers(){
        for(BaseActivity observer:observers){
            if (observer!= null){
                final WeakReference<BaseActivity> weakReference = new WeakReference<>(observer);
                weakReference.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(weakReference.get()!= null){
                            weakReference.get().initData();
                        }
                    }
                });
            }
        }
    }

    private static void notifyForProgressChange(){
        for(BaseActivity observer: observers){
            if(observer != null ){
                final WeakReference<BaseActivity> weakReference = new WeakReference<>(observer);
                weakReference.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(weakReference.get() != null){
                            weakReference.get().refreshProgressVisibility();
                        }
                    }
                });
            }
        }
    }

    public static boolean isAppInForeground(){
        // True while at least one activity is between onResume and onPause.
        return (observers.size() > 0);
    }

    public static void setIndeterminateProgress(boolean showProgress){
        BaseActivity.showProgress =  showProgress;
        notifyForProgressChange();
    }

    protected void refreshProgressVisibility(){
        setProgressBarIndeterminateVisibility(showProgress);
    }

    protected void setTitleAndBackButton(String title, boolean showBack){
        ActionBar actionbar = getActionBar();
        if(actionbar != null) {
            actionbar.setTitle(title);
            actionbar.setDisplayHomeAsUpEnabled(showBack);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        observers.add(this);

        // A size of 1 means the list was empty before this activity. The previous activity pauses
        // before the next one resumes, so this also happens when switching screens.
        if(observers.size() == 1){
            TechLinkApplication.getInstance().startAlarm();
        }
        // Applies a progress flag that may have changed while this activity was paused.
        refreshProgressVisibility();

        initData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        observers.remove(this);
    }
}
