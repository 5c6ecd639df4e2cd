package oracle.idm.mobile.authenticator.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import android.support.v4.content.LocalBroadcastManager;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.ResultCallback;
import notification.db.NotificationStore;
import widgets.NotificationCursorAdapter;

/**
 * Fragment class to handle Notifications list view in Pending and History tabs
 */
public class NotificationTabFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
    ResultCallback<Boolean> {

  // Projection array used to fetch data table columns
  private String[] projection = new String[]{BaseColumns._ID, "title", "username", "receivedTime", "status"};

  // Respective tab field. Generally pending tab = 1 & history tab = 2. Retrieved from arguments passed to fragment
  private int tabType;

  private Button clearButton;

  private AlertDialog clearDialog;

  private ListView listView;

  private NotificationCursorAdapter cursorAdapter;

  private TextView emptyView;

  private NotificationChangeReceiver notificationReceiver;

  public static enum TabType {PENDING, HISTORY}

  ;


  /**
   * Tab numbers are the enum ordinal plus one, so PENDING is stored as 1 and HISTORY as 2. The
   * rest of the fragment compares against 1, and any other value is treated as HISTORY.
   */
  public static NotificationTabFragment newInstance(TabType type) {
    NotificationTabFragment fragmentFirst = new NotificationTabFragment();
    Bundle args = new Bundle();

    // The same number is also used as the loader id in onCreateView, so the two tabs keep separate
    // loaders.
    args.putInt("tab", type.ordinal() + 1);
    fragmentFirst.setArguments(args);
    return fragmentFirst;
  }

  private void showClearDialog() {
    clearDialog = new AlertDialog.Builder(getActivity()).create();
    clearDialog.setCanceledOnTouchOutside(false);
    View dialogView = createClearDialogView();
    clearDialog.setView(dialogView);
    clearDialog.show();
  }

  /**
   * The clear button is disabled whenever the list is empty, so the clear dialog can only be
   * opened while there is something to clear.
   */
  private void setEmptyState(boolean isEmpty) {
    if (isEmpty) {
      listView.setVisibility(View.GONE);
      emptyView.setVisibility(View.VISIBLE);
      clearButton.setEnabled(false);
    } else {
      listView.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
      clearButton.setEnabled(true);
    }
  }

  /**
   * Creates a dialog view for clear action
   */
  private View createClearDialogView() {
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View dialogLayout = inflater.inflate(R.layout.notifications_clear_dialog, null);
    TextView title = (TextView) dialogLayout.findViewById(R.id.notifications_clear_dialog_title);
    TextView description = (TextView) dialogLayout.findViewById(R.id.notifications_clear_dialog_description);

    // This mirrors the ordinal mapping from newInstance: 1 is PENDING, and any other value falls
    // back to HISTORY.
    final TabType selectedTab;
    if (tabType == 1) {
      selectedTab = TabType.PENDING;
      title.setText(R.string.clear_pending_title);
      description.setText(R.string.clear_pending_alert);
    } else {
      selectedTab = TabType.HISTORY;
      title.setText(R.string.clear_history_title);
      description.setText(R.string.clear_history_alert);
    }

    // Action to be performed when clear button is clicked
    Button clearDialogButton = (Button) dialogLayout.findViewById(R.id.notfications_clear_clear_btn);
    clearDialogButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The store is cleared off the main thread. The dialog is not dismissed here; it stays
        // open until onTaskComplete runs on the UI thread.
        new TabActionTask(NotificationTabFragment.this, selectedTab).executeOnExecutor(AsyncTask
            .THREAD_POOL_EXECUTOR);
      }
    });

    Button cancelDialogButton = (Button) dialogLayout.findViewById(R.id.notfications_clear_cancel_btn);
    cancelDialogButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        clearDialog.dismiss();
      }
    });

    return dialogLayout;
  }

  /**
   * Callback method called when data in table is already loaded
   */
  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // An empty cursor switches to the empty view before the cursor is swapped in, so the list
    // never shows an empty frame.
    final int itemCount = cursor.getCount();
    setEmptyState(itemCount == 0);
    cursorAdapter.swapCursor(cursor);
  }

  /**
   * Called when clearing the notifications has finished; shows the empty state and dismisses the clear dialog
   *
   * @param exception Exception encountered on any error
   */
  @Override
  public void onResult(Boolean result, Exception exception) {
    // The empty state is shown immediately, without waiting for a reload. The result and exception
    // arguments are ignored, because the task always reports true with no exception.
    cursorAdapter.notifyDataSetInvalidated();
    setEmptyState(true);

    // The null check covers a completion that arrives when no dialog has been created.
    if (clearDialog != null && clearDialog.isShowing()) {
      clearDialog.dismiss();
    }
  }

  /**
   * Called when the loader is reset
   */
  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // Clears the data in the adapter
    cursorAdapter.swapCursor(null);
  }

  /**
   * Create and fetch a Cursorloader from local db-> notifications table for passed id
   *
   * @param args Bundle object holding additional query params.The following constants are passed to CursorLoader -
   *             1.uri-> null (default URI is used)
   *             2.projection -> the listed columns
   *             3.null -> selection criteria
   *             4.null -> selection args
   *             5.timestamp descending is set.
   * @return Loader for the notifications of this tab
   */
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Create the CursorLoader object for the tab's notifications
    TabType loaderTabType = (tabType == 1) ? TabType.PENDING : TabType.HISTORY;
    // The application context is used so the loader does not hold the fragment's activity. The uri
    // is null because loading goes through the notification store rather than a content provider.
    return new TabCursorLoader(OMAApplication.getInstance().getApplicationContext(), null, projection, null, null, "receivedTime DESC", loaderTabType);
  }

  /**
   * Overriden method to load layout for History/Pending tab fragments
   *
   * @param inflater
   * @param container
   * @param savedInstanceState
   * @return View
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.notification_tab_view, container, false);

    listView = (ListView) v.findViewById(R.id.notification_list_view);
    cursorAdapter = new NotificationCursorAdapter(getActivity(), null, 0);
    listView.setAdapter(cursorAdapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        final Cursor cursor = ((NotificationCursorAdapter) adapterView.getAdapter()).getCursor();
        cursor.moveToPosition(position);
        final int columnIndex = cursor.getColumnIndex("_id");
        final int notificationId = cursor.getInt(columnIndex);
        Intent intent = new Intent(getActivity().getApplicationContext(), NotificationDetailsActivity.class);
        intent.putExtra("notificationId", notificationId);
        startActivity(intent);
      }
    });

    // Get the respective tab type from the bundle
    tabType = getArguments().getInt("tab");

    // The tab number is used as the loader id, and this fragment receives the callbacks.
    getLoaderManager().initLoader(tabType, null, this);

    emptyView = (TextView) v.findViewById(R.id.notification_list_empty_view);

    clearButton = (Button) v.findViewById(R.id.notifications_clear_btn);
    clearButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showClearDialog();
      }
    });

    // The receiver is registered each time a view is created and unregistered in the matching
    // teardown below. Those two must stay paired, or a receiver is left registered.
    notificationReceiver = new NotificationChangeReceiver();
    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(notificationReceiver,
        new IntentFilter("oracle.idm.mobile.authenticator.db.action.NOTIFICATION_CHANGE"));

    return v;
  }

  @Override
  public void onDestroyView() {
    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(notificationReceiver);
    super.onDestroyView();
  }

  /**
   * This loader bypasses the content resolver query and asks the notification store for the rows of a
   * single tab. It only passes along the projection and sort order it was given.
   */
  private static class TabCursorLoader extends CursorLoader {

    private TabType tabType;

    TabCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
                    String sortOrder, TabType tabType) {
      super(context, uri, projection, selection, selectionArgs, sortOrder);
      this.tabType = tabType;
    }

    @Override
    public Cursor loadInBackground() {
      return OMAApplication.getInstance().getNotificationStore().queryTab(getProjection(), getSortOrder(), tabType);
    }
  }

  class NotificationChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Restarting the loader when a change broadcast arrives re-runs the query, so the tab
      // reflects the new data.
      getLoaderManager().restartLoader(tabType, null, NotificationTabFragment.this);
    }
  }

  private static class TabActionTask extends AsyncTask<Void, Void, Void> {

    /**
     * A weak reference lets the fragment be collected while the task is still running. If that
     * happens, the completion callback is silently skipped.
     */
    private WeakReference<ResultCallback<Boolean>> taskReference;
    private TabType tabType;

    TabActionTask(ResultCallback<Boolean> callback, TabType tabType) {
      taskReference = new WeakReference<ResultCallback<Boolean>>(callback);
      this.tabType = tabType;
    }

    @Override
    protected Void doInBackground(Void... voids) {
      NotificationStore store = OMAApplication.getInstance().getNotificationStore();
      if (tabType == TabType.PENDING) {
        store.deleteNonEnrollmentPending();

        // clear out the failed notification set if any
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(OMAApplication.getInstance().getApplicationContext());
        // The stored failed-notification ids are removed together with the pending notifications,
        // so no ids are left behind for entries that no longer exist.
        prefs.edit().remove("pushChannelValidationFailedNotificationIds").apply();
      } else {
        store.deleteNonPending();
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);

      ResultCallback<Boolean> callback = taskReference.get();
      if (callback != null) {
        callback.onResult(true, null);
      }
    }
  }
}
