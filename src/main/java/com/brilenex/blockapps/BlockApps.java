/*
 * Polls the installed apps on a Handler timer and, once one is found, stops polling, notifies an
 * optional listener and shows a dialog that cannot be cancelled. runBlocker starts the loop.
 * DetectionRunner schedules its next run and then calls vmodzAntiPirate. That method first looks
 * for exact package names from list_apps, then for any installed package whose name contains
 * "torrent". The Context is cast to Activity for dialogs, exit and uninstall, so it must be an
 * Activity. After an uninstall attempt, lifecycle callbacks restart the loop when that Activity
 * resumes.
 */
package com.brilenex.blockapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import java.util.List;

public class BlockApps {
    private Context context;
    private Handler vmodz_handler;
    private Runnable vmodz_runner;
    /**
     * Set only by appInstalledOrNot on a match, and read by warn for the uninstall target.
     */
    private String detectedPackage;
    /**
     * May stay null; each call site checks for null before notifying.
     */
    private OnDetectedAppListener listener;

    /**
     * Checked in array order; the first installed entry wins and becomes detectedPackage.
     */
    private String [] list_apps = {
            "com.utorrent.client",
            "com.bittorrent.client",
            "com.delphicoder.flud",
            "com.utorrent.client.pro",
            "intelligems.torrdroid",
            "hu.tagsoft.ttorrent.lite",
            "com.paolod.torrentsearch2",
            "co.we.torrent",
            "com.teeonsoft.ztorrent",
            "com.mobilityflow.torrent",
            "com.frostwire.android",
            "com.vuze.torrent.downloader",
            "com.bittorrent.client.pro",
            "torrent.movies.yts",
            "com.smarteer.torrentmoviedownloader",
            "com.squareup.moviedownloader",
            "idm.internet.download.manager.plus",
            "com.akingi.torrent",
            "me.tittojose.mutorrent",
            "hu.tagsoft.ttorrent.noads",
            "com.napolovd.piratecat",
            "idm.internet.download.manager",
            "com.madmaxinc.torrent",
            "com.biglybt.android.client",
            "torrent.movie.downloder",
            "co.turbotorrentapp.downloader",
            "comm.pklbox.translatorspro",
            "com.iiplayer.sunplayer",
    };

    public BlockApps(Context context){
        this.context = context;
    }

    /**
     * Substring, not a full package name, used by the fallback scan; matching is case-sensitive.
     */
    private String torrent = "torrent";

    /**
     *
     * @param listener set callback
     * @return BlockApps
     */
    public BlockApps setOnDetectedAppListener(OnDetectedAppListener listener){
        this.listener = listener;
        return this;
    }

    /**
     * The exact-list check runs first, so a listed package gets the Uninstall dialog even if its
     * name also contains "torrent". removeCallbacksAndMessages(null) clears the run already queued
     * by DetectionRunner, which ends the loop.
     */
    private void vmodzAntiPirate() {
        if(appInstalledOrNot()) {
            if(listener != null){
                listener.OnDetectedAppListener();
            }
            vmodz_handler.removeCallbacksAndMessages(null);
            warn(detectedPackage);
        } else {
            // Fallback: a package such as "org.example.torrentclient" matches here. No single
            // package is recorded, so the dialog offers only Exit.
            if(isPackageExisted(torrent)){
                if(listener != null){
                    listener.OnDetectedAppListener();
                }
                vmodz_handler.removeCallbacksAndMessages(null);
               warn_app();
            }
        }
    }

    private void warn(final String packageName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Torrent app detected!");
        builder.setMessage("We detected that torrent app was installed to your device. Kindly uninstall this app. Thank you");
        // The listener is attached after show() through getButton, which returns null before then.
        // A button set this way does not close the dialog on its own, so UninstallClickListener
        // dismisses it itself.
        builder.setPositiveButton("Uninstall", null);
        builder.setNegativeButton("Exit", new ExitClickListener());
        builder.setCancelable(false);
        final AlertDialog alert = builder.create();
        alert.show();
        Button positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setOnClickListener(new UninstallClickListener(packageName, alert));
    }

    private void warn_app() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Torrent app detected");
        builder.setMessage("We detected that torrent app was installed to your device. Kindly uninstall this app. Thank you");
        builder.setPositiveButton("Exit", new ExitAppClickListener());
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Scans every package returned by getInstalledApplications(0) and stops at the first one whose
     * name contains targetPackage. An empty list returns false.
     */
    private boolean isPackageExisted(String targetPackage){
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.contains(targetPackage))
                return true;
        }
        return false;
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, so a normal return means
     * the package is installed.
     */
    private boolean appInstalledOrNot(){
        for(String app : list_apps){
            PackageManager pm = context.getPackageManager();
            try{
                pm.getPackageInfo(app,PackageManager.GET_ACTIVITIES);
                detectedPackage = app;
                return true;
            }catch(PackageManager.NameNotFoundException e){
                // not installed, check the next one
            }
        }
        return false;

    }

    /**
     * run torrent app detector
     */
    public void runBlocker(){
        // Handler() binds to the calling thread's Looper, so call this from a thread that has one,
        // usually the main thread.
        vmodz_handler = new Handler();
        vmodz_runner = new DetectionRunner();
        // The first check runs after 300 ms. Later checks run every 1000 ms until a detection or
        // the Activity finishes.
        vmodz_handler.postDelayed(vmodz_runner, 300);
    }

    private class ExitAppClickListener implements DialogInterface.OnClickListener {
        public void onClick(final DialogInterface dialog, final int which) {
            Activity activity = (Activity) context;
            activity.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
            activity.finish();
        }
    }

    private class DetectionRunner implements Runnable {
        public void run() {
            // Returning without reposting ends the loop once the Activity is finishing or
            // destroyed.
            if (context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
                return;
            }
            // Posted before the check so that a detection inside vmodzAntiPirate can cancel this
            // very post. Posting after the check would keep the loop running behind the dialog.
            vmodz_handler.postDelayed(vmodz_runner, 1000);
            vmodzAntiPirate();
        }
    }

    private class UninstallClickListener implements View.OnClickListener {
        String packageName;
        AlertDialog dialog;

        UninstallClickListener(final String packageName, final AlertDialog dialog) {
            this.packageName = packageName;
            this.dialog = dialog;
        }

        public void onClick(final View v) {
            dialog.dismiss();
            Activity activity = (Activity)context;
            // Builds a "package:<name>" URI, the form ACTION_UNINSTALL_PACKAGE expects to name its
            // target.
            Uri uri = Uri.parse("package:" + this.packageName);
            Intent uninstall = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, uri);
            activity.startActivity(uninstall);
            // The loop stays stopped while the system uninstall screen is open. These callbacks
            // restart it when the user returns.
            activity.getApplication().registerActivityLifecycleCallbacks(new UninstallReturnCallbacks());
        }
    }

    /**
     * Registered on the Application, so it sees every Activity. It reacts only to the one held in
     * context.
     */
    private class UninstallReturnCallbacks implements Application.ActivityLifecycleCallbacks {
        public void onActivityResumed(Activity activity) {
            if (activity == context) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                // Re-runs detection after 300 ms, so the dialog comes back if the package is still
                // installed, or another one is found.
                vmodz_handler.postDelayed(vmodz_runner, 300);
            }
        }

        /**
         * Unregisters here too, so the callback is not left on the Application when the Activity
         * is destroyed without resuming.
         */
        public void onActivityDestroyed(Activity activity) {
            if (activity == context) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        }

        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        public void onActivityStarted(Activity activity) {}
        public void onActivityPaused(Activity activity) {}
        public void onActivityStopped(Activity activity) {}
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    }

    /**
     * Finishes the Activity and then kills this app's own process.
     */
    private class ExitClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            Activity activity = (Activity)context;
            activity.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
            activity.finish();
        }
    }

    /**
     * Callback to override the activity/fragment/button that you want to use
     */
    public interface OnDetectedAppListener {
        /**
         * Called when a blocked app is found on the device.
         */
        void OnDetectedAppListener();
    }


}
