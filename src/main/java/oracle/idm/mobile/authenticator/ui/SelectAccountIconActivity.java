/*
 * Lets the user pick a company icon for an account from a list built from a bundled JSON resource,
 * plus an optional footer entry for the default icon. Each JSON entry is matched to a drawable by
 * name. The chosen drawable's resource entry name is what gets passed on. In icon edit mode the
 * choice returns to the caller as the result and the activity closes; otherwise AddAccountActivity
 * starts with the icon name and company name. Position -1 stands for the default icon.
 */
package oracle.idm.mobile.authenticator.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.localauth.AccountPrefs;
import common.CompanyIcon;
import oracle.idm.mobile.authenticator.MFAUtility;
import oracle.idm.mobile.authenticator.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Showing the list of available icons for this application from which user needs to select one.
 */
public class SelectAccountIconActivity extends AuthenticationBaseActivity implements AdapterView
        .OnItemClickListener {

    private static final String TAG = SelectAccountIconActivity.class.getSimpleName();

    private ListView listView;

    private List<CompanyIcon> companyIcons;

    /**
     * The footer is inflated from its ViewStub only when not hidden, and only once, from onCreate.
     * A click on it selects position -1, the default icon.
     */
    private void showSelectIconHint() {
        if (!AccountPrefs.isFooterHidden()) {
            ViewStub footerStub = ((ViewStub) findViewById(R.id.footer_stub));
            View footer = footerStub.inflate();
            footer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectIcon(-1);
                }
            });
            footer.setBackgroundColor(getResources().getColor(R.color.oma_account_list_background));
            footer.findViewById(R.id.company_icon).setBackground(ContextCompat.getDrawable(this,
                    R.drawable.oma_default_company_icon));
            TextView desc = (TextView) footer.findViewById(R.id.company_name);
            desc.setText(R.string.use_default_company_icon);
            desc.setTextColor(getResources().getColor(R.color.oma_account_name_pin_color));
        }
    }


    /**
     * Applies screen protection to make the screen invisible in Multi task manager.
     *
     */
    private void applyScreenProtection() {

        SharedPreferences preferences = getDefaultPreferences();
        // Protection is on unless the preference is explicitly false.
        boolean isScreenProtected = preferences.getBoolean("isScreenProtectionEnabled", true);
        if (isScreenProtected) {
            // FLAG_SECURE keeps the window out of screenshots and blanks it in the recent-apps
            // view.
            getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(LayoutParams.FLAG_SECURE);
        }
    }


    private void selectIcon(int position) {
        Intent i = new Intent(getApplicationContext(), AddAccountActivity.class);
        try {
            // An icon id of 0, from a name with no drawable, makes getResourceEntryName throw
            // NotFoundException, and the catch falls back to the default icon's name.
            i.putExtra("companyIconName", position == -1 ?
                    getResources().getResourceEntryName(R.drawable.oma_default_company_icon) :
                    getResources().getResourceEntryName(companyIcons.get(position).getIconResId()));
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "Resource not found for company "
                    + companyIcons.get(position).getCompanyName(), e);
            i.putExtra("companyIconName", getResources()
                    .getResourceEntryName(R.drawable.oma_default_company_icon));
        }

        Intent intent = getIntent();
        // The caller sets iconEditMode when it wants the choice back as a result instead of a new
        // AddAccountActivity.
        if (intent.getBooleanExtra("iconEditMode", false)) {
            setResult(Activity.RESULT_OK, i);
            finish();
        } else {
            // The company name is sent only outside edit mode; the default entry uses its label
            // text as the name.
            i.putExtra("CompanyName", position == -1 ?
                    getString(R.string.use_default_company_icon) :
                    companyIcons.get(position).getCompanyName());
            // This activity is not finished here, so Back from AddAccountActivity returns to the
            // list.
            startActivity(i);
        }
    }

    private List<CompanyIcon> readCompanyList() {
        Log.i(TAG, "readCompanyListFromFile()");
        List<CompanyIcon> icons = new ArrayList<CompanyIcon>();
        String companyData = MFAUtility.readRawResource(SelectAccountIconActivity.this,
                R.raw.oma_companylist);
        // Parse data and populate companyList
        try {
            JSONArray content = new JSONArray(companyData);
            for (int i = 0; i < content.length(); i++) {
                String name = content.getJSONObject(i).getString("CompanyName");
                // Names are lowercased and cut at the first dot, so "Logo.PNG" becomes "logo". A
                // name starting with a dot keeps its full text, because position must be above 0.
                String icon = content.getJSONObject(i).getString("IconName").toLowerCase();
                int position = icon.indexOf('.');
                if (position > 0) {
                    icon = icon.substring(0, position);
                }
                // getIdentifier returns 0 when no drawable has that name. The entry is still
                // added, and the fallbacks in selectIcon and getView handle it.
                int iconId = getResources().getIdentifier(icon, "drawable",
                        getPackageName());
                CompanyIcon companyIcon = new CompanyIcon(iconId, name);
                icons.add(companyIcon);
            }
        } catch (JSONException e) {
            // A JSON error stops parsing, and the entries read before it are still returned.
            Log.e(TAG, e.getMessage(), e);
        }
        return icons;
    }

    public SharedPreferences getDefaultPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oma_select_account_icon);

        TextView title = (TextView) findViewById(R.id.header_title);
        listView = (ListView) findViewById(R.id.companyList);
        // The adapter and selectIcon share this list, so a clicked list position is also the index
        // into companyIcons.
        companyIcons = readCompanyList();

        CompanyIconAdapter adapter = new CompanyIconAdapter(SelectAccountIconActivity.this,
                companyIcons);
        listView.setAdapter(adapter);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(getResources().getString(
                    R.string.title_activity_account_select_account_icon));
        }
        listView.setOnItemClickListener(this);

        // In edit mode the title is changed only where there is an action bar, as above.
        if (getIntent().getBooleanExtra("iconEditMode", false)) {
            // The action bar title changes only when editMode is set as well; the header text
            // changes in every icon edit mode.
            if (getIntent().getBooleanExtra("editMode", false) && ab != null) {
                ab.setTitle(getResources().getString(
                        R.string.title_edit_company_icon));
            }
            title.setText(getResources().getString(R.string.select_icon));
        }

        showSelectIconHint();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectIcon(position);
    }

    @Override
    public synchronized void onResume() {
        // Applied on every resume, so a change to the preference takes effect on return to this
        // screen.
        applyScreenProtection();
        super.onResume();
    }


    /**
     * The base ArrayAdapter is given no items. getCount and getView read the list held here
     * instead.
     */
    private class CompanyIconAdapter extends ArrayAdapter<CompanyIcon> {
        private List<CompanyIcon> icons;

        private Context context;

        /**
         * Constructor for class CompanyIcon Adapter
         */
        CompanyIconAdapter(Context context, List<CompanyIcon> list) {
            super(context, R.layout.oma_company_icon_list_item);
            this.icons = list;
            this.context = context;
        }

        @Override
        public int getCount() {

            // A null list shows zero rows.
            if (icons != null) {
                return icons.size();
            }
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            Log.v(TAG, "getView" + position);
            // Recycled rows keep their ViewHolder in the tag, so the child lookups run only when a
            // row is first inflated.
            if (view == null) {
                /* There is no view at this position, we create a new one. */
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.oma_company_icon_list_item, parent, false);
                holder = new ViewHolder();
                holder.label = (TextView) view.findViewById(R.id.company_name);
                holder.iconView = (ImageView) view.findViewById(R.id.company_icon);
                view.setTag(holder);
            } else {
                /* View exists. So use it. */
                holder = (ViewHolder) view.getTag();
            }

            CompanyIcon icon = icons.get(position);

            holder.label.setText(icon.getCompanyName());

            try {
                // A resource id of 0 makes getDrawable throw NotFoundException, so the row falls
                // back to the default icon.
                holder.iconView.setBackground(ContextCompat.getDrawable(context, icon.getIconResId()));
            } catch (Resources.NotFoundException e) {
                Log.e(TAG, "Resource not found for company "
                        + icon.getCompanyName(), e);
                holder.iconView.setBackground(ContextCompat.getDrawable(context,
                        R.drawable.oma_default_company_icon));
            }

            return view;
        }

        /**
         * Helper class to hold the view item of the company icon in the list
         */
        class ViewHolder {
            TextView label;

            ImageView iconView;
        }
    }
}
