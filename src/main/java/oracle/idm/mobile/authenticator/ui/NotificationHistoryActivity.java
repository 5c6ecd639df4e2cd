/*
 * Hosts two notification tabs, Pending and History, in a ViewPager, and lets the user pull new
 * notifications. The refresh menu item starts a PullNotificationManager pull with this activity as
 * the callback; pullInProgress keeps a second pull from being started here while one is running.
 * onTaskResult opens NotificationDetailsActivity when the result names a notification to show, and
 * onTaskComplete clears the guard.
 */
package oracle.idm.mobile.authenticator.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import callback.TaskCallback;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.notification.OMANotification;
import oracle.idm.mobile.authenticator.notification.PullNotificationManager;

/**
 * Implements TaskCallback so the pull reports its result and its completion back here.
 */
public class NotificationHistoryActivity extends AuthenticationBaseActivity implements TaskCallback<Void, Map<String, Object>> {

    /**
     * This flag is static so it spans activity instances. It is cleared in onTaskComplete, when a pull
     * started from here ends.
     */
    private static AtomicBoolean pullInProgress = new AtomicBoolean(false);

    /**
     * The result map's "NotificationToBeShown" entry, when present, is passed to the details
     * screen as its "notification" extra.
     */
    @Override
    public void onTaskResult(Map<String, Object> result) {

        OMANotification omaNotification = (OMANotification) result.get("NotificationToBeShown");
        if (omaNotification != null) {
            Intent intent = new Intent(this, NotificationDetailsActivity.class);
            intent.putExtra("notification", omaNotification);
            startActivity(intent);
        }
    }

    /**
     * Clears the flag and shows the refreshed toast whether or not exception is set.
     */
    @Override
    public void onTaskComplete(Void t, Exception exception) {
        pullInProgress.set(false);
        Toast.makeText(this, getResources().getString(R.string.notifications_refreshed), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onTaskStarted() {
    }

    /**
     * Maps page 0 to the PENDING tab and page 1 to HISTORY; getCount must stay in step with these
     * cases.
     */
    class HistoryPagerAdapter extends FragmentPagerAdapter {

        public HistoryPagerAdapter(FragmentManager fm) {

            super(fm);
        }

        @Override
        public int getCount() {

            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {
                case 0:
                    return getString(R.string.pending);
                case 1:
                    return getString(R.string.history);
                default:
                    return null;
            }
        }

        @Override
        public Fragment getItem(int position) {

            NotificationTabFragment.TabType tabType;
            switch (position) {
                case 0:
                    tabType = NotificationTabFragment.TabType.PENDING;
                    break;
                case 1:
                    tabType = NotificationTabFragment.TabType.HISTORY;
                    break;
                default:
                    return null;
            }

            // Creates a new fragment for the position; FragmentPagerAdapter calls getItem only
            // when the fragment for that page is not already held by the fragment manager.
            return NotificationTabFragment.newInstance(tabType);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_history);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        HistoryPagerAdapter historyPagerAdapter = new HistoryPagerAdapter(getSupportFragmentManager());
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(historyPagerAdapter);

        TabLayout tabStrip = (TabLayout) findViewById(R.id.tabs);
        tabStrip.setupWithViewPager(viewPager);

        // An empty or missing tabType opens Pending. Other values go through valueOf, which throws
        // IllegalArgumentException for a name that is not a TabType constant. HISTORY selects page
        // 1 without animation.
        String requestedTabType = getIntent().getStringExtra("tabType");
        NotificationTabFragment.TabType tabType = TextUtils.isEmpty(requestedTabType) ? NotificationTabFragment.TabType.PENDING
                : NotificationTabFragment.TabType.valueOf(requestedTabType);
        if (tabType == NotificationTabFragment.TabType.HISTORY) {
            viewPager.setCurrentItem(1, false);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.notification_history_menu, menu);
        final TaskCallback<Void, Map<String, Object>> activity = this;
        MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
        refreshMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // A tap while a pull started from here is still running does nothing.
                if (!pullInProgress.get()) {
                    pullInProgress.set(true);
                    Context context = getApplicationContext();
                    Toast.makeText(context, context.getResources().getString(R.string.refreshing_notifications), Toast.LENGTH_SHORT).show();

                    PullNotificationManager.PullNotificationMode pullNotificationMode = PullNotificationManager.PullNotificationMode.BASED_ON_ACCOUNTS_VIEW;
                    PullNotificationManager pullNotificationManager = PullNotificationManager.getInstance();
                    pullNotificationManager.startPull(pullNotificationMode, activity);
                    pullNotificationManager.setPullInProgress(false);
                }
                // Returning false lets normal menu handling continue to onOptionsItemSelected,
                // which passes the item to the superclass.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
