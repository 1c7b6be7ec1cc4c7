/*
 * Lists the incidences held by the IncidenceList singleton and reloads them through IncidenceApi
 * each time the fragment starts. onStart registers two local broadcast receivers and then requests
 * a load; the load result comes back only through those broadcasts, and onStop unregisters them.
 * The receivers switch the spinner, reload button and empty-state button and tell the adapter to
 * redraw, and the adapter reads the singleton on every call instead of keeping a copy. A long
 * press opens a context menu that removes one stored identifier or, after confirmation, all of
 * them, and each removal triggers a reload. The host activity must implement MainNavigator.
 */
package app.incidence2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.devspark.robototextview.widget.RobotoButton;
import com.belrenia.core.activities.IncidenceDetailActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.cyvibex.adhoc.enfermeriablog.R;
import app.incidence.Incidence;
import app.incidence.IncidenceApi;
import app.incidence.IncidenceList;
import app.incidence.IncidenceStorage;
import app.navigation.MainNavigator;

public class MainMenuFragment extends Fragment {

    private ListView list;

    private ProgressBar progress;
    private Button reloadButton;
    private RobotoButton emptyStateButton;

    /**
     * Set in onCreateContextMenu, read by the delete action in onContextItemSelected, and cleared
     * after that delete.
     */
    private Incidence selectedIncidence;
    private BaseAdapter adapter;

    /**
     * Runs on "SERVER_DID_LOAD_INCIDENCES". It hides the spinner and reload button, shows the
     * empty-state button only when the list has no entries, and redraws the rows.
     */
    private BroadcastReceiver incidencesLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            progress.setVisibility(View.GONE);
            reloadButton.setVisibility(View.GONE);
            if(IncidenceList.getInstance().getCount() > 0){
                emptyStateButton.setVisibility(View.GONE);
            } else {
                emptyStateButton.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Runs on "SERVER_LOAD_INCIDENCES_ERROR". It leaves the current rows as they are and offers a
     * manual retry.
     */
    private BroadcastReceiver loadErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            progress.setVisibility(View.GONE);
            reloadButton.setVisibility(View.VISIBLE);
        }
    };

    private void onReloadClick(View view){
        reloadButton.setVisibility(View.GONE);
        refreshList();
    }

    private void onNewIncidenceClick(View view){
        // When the fragment is detached there is no activity, and the click does nothing.
        if(getActivity() != null) {
            MainNavigator navigator = (MainNavigator) getActivity();
            navigator.navigateToNewIncidence();
        }
    }

    /**
     * Passes the row position rather than an identifier, so the detail screen has to look up the
     * same index in IncidenceList. A position with no incidence is ignored.
     */
    private void onIncidenceClick(AdapterView<?> adapterView, View view, int position, long id){
        Incidence incidence = IncidenceList.getInstance().getIncidence(position);
        if(incidence == null) return;
        Intent intent = new Intent(getActivity(), IncidenceDetailActivity.class);
        intent.putExtra("INCIDENCE", position);
        startActivity(intent);
    }

    /**
     * Shows the spinner. Only a broadcast to one of the receivers hides it again, so this should
     * be called only while they are registered.
     */
    private void refreshList(){
        progress.setVisibility(View.VISIBLE);
        IncidenceApi.getInstance().loadIncidences();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.ACTION_NEW) {
            MainNavigator navigator = (MainNavigator) getActivity();
            navigator.navigateToNewIncidence();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }


    @Override
    public void onStop() {
        super.onStop();
        // Matches the registrations in onStart, so broadcasts are not delivered to a stopped
        // fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(incidencesLoadedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loadErrorReceiver);
    }


    @Override
    public void onStart() {
        super.onStart();
        // The receivers are registered before refreshList, so a result sent right after the load
        // request is still received.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(incidencesLoadedReceiver, new IntentFilter("SERVER_DID_LOAD_INCIDENCES"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loadErrorReceiver, new IntentFilter("SERVER_LOAD_INCIDENCES_ERROR"));
        refreshList();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException if the host activity does not implement
        // MainNavigator.
        MainNavigator navigator = (MainNavigator) activity;
        navigator.setTitle(this.getString(R.string.TITLE));
    }

    private void deleteAllIncidences(DialogInterface dialog, int which){
        // Removes every stored identifier and reloads. The rows change only after the load
        // broadcast arrives.
        IncidenceStorage.getInstance().clearIdentifiers();
        refreshList();
        selectedIncidence = null;
    }

    /**
     * Does nothing, so "no" simply closes the dialog.
     */
    private static void onDeleteCancelled(DialogInterface dialog, int which){

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Item id 1 is the single "delete" entry added in onCreateContextMenu and uses the
            // incidence captured when that menu was built.
            case 1:
                IncidenceStorage.getInstance().removeIdentifier(selectedIncidence.getId());
                refreshList();
                selectedIncidence = null;
                return true;
            // Item id 2 is "delete all", which asks for confirmation before clearing anything.
            case 2:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.MESSAGE_DELETE_ALL)
                        .setPositiveButton(android.R.string.ok, MainMenuFragment.this::deleteAllIncidences)
                        .setNegativeButton(android.R.string.no, MainMenuFragment::onDeleteCancelled);

                builder.show();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the incidence list gets these entries, and the pressed row is captured so the
        // chosen action can act on it.
        if(v.getId() == list.getId()){
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            selectedIncidence = (Incidence) adapter.getItem(info.position);
            menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.MENU_DELETE));
            // "Delete all" is offered only when there is more than one row. With a single row,
            // "delete" already covers it.
            if(adapter.getCount() > 1){
                menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.MENU_DELETE_ALL));
            }
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first leaves the menu with only the main_menu entries, without any items
        // already there.
        menu.clear();
        inflater.inflate(R.menu.main_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_main, container, false);

        setHasOptionsMenu(true);

        // This button and reloadButton come from the same view id, so the session color is applied
        // to the reload button.
        Button reload = view.findViewById(R.id.DISMISS_BUTTON);
        reload.setTextColor(IncidenceApi.getInstance().getSession().getColor());

        RobotoButton emptyState = view.findViewById(R.id.EMPTY_STATE_BUTTON);
        emptyState.setTextColor(IncidenceApi.getInstance().getSession().getColor());

        list = view.findViewById(R.id.LIST);
        registerForContextMenu(list);
        progress = view.findViewById(R.id.PROGRESS);
        reloadButton = view.findViewById(R.id.DISMISS_BUTTON);
        reloadButton.setOnClickListener(this::onReloadClick);
        // The spinner starts hidden, and refreshList in onStart shows it.
        progress.setVisibility(View.GONE);

        emptyStateButton = view.findViewById(R.id.EMPTY_STATE_BUTTON);
        emptyStateButton.setOnClickListener(this::onNewIncidenceClick);

        // Holds no data of its own: count and items come from the singleton on each call, which is
        // why the receiver calls notifyDataSetChanged after a load.
        adapter = new BaseAdapter() {
            @Override
            public Incidence getItem(int i) {
                return IncidenceList.getInstance().getIncidence(i);
            }

            @Override
            public int getCount() {
                return IncidenceList.getInstance().getCount();
            }

            @Override
            public long getItemId(int i) {
                // The row id is simply its position.
                return i;
            }

            @Override
            public View getView(int i, View v, ViewGroup viewGroup) {
                IncidenceRowHolder holder;
                // A new row is inflated and its child views are cached in a holder stored as the
                // tag. A recycled row gets its holder back from the tag instead of searching its
                // views again.
                if (v == null) {
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    v = inflater.inflate(R.layout.row_incidence, viewGroup, false);
                    holder = new IncidenceRowHolder();
                    holder.rowView = v;
                    holder.titleView = v.findViewById(R.id.ROW_TITLE);
                    holder.subtitleView = v.findViewById(R.id.ROW_SUBTITLE);
                    holder.statusView = v.findViewById(R.id.ROW_STATUS);
                    holder.dateView = v.findViewById(R.id.ROW_DATE);
                    holder.flagImage = v.findViewById(R.id.ROW_FLAG);
                    v.setTag(holder);
                } else {
                    holder = (IncidenceRowHolder) v.getTag();
                }

                View itemLayout = holder.rowView;
                // Only the first row gets top padding. Other rows reset it to zero, because a
                // recycled view may have been row 0 earlier.
                if(i == 0){
                    Resources r = getActivity().getResources();
                    int top = (int) r.getDimension(R.dimen.ROW_TOP_PADDING);
                    itemLayout.setPadding(0, top, 0, 0);
                } else {
                    itemLayout.setPadding(0, 0,0, 0);
                }

                Incidence incidence = getItem(i);

                holder.titleView.setText(incidence.getTypeName());
                holder.subtitleView.setText(incidence.getNumberLabel());

                holder.statusView.setText(incidence.getState().getName());
                // Color.parseColor throws IllegalArgumentException if the state's color string
                // cannot be parsed.
                holder.statusView.setBackgroundColor(Color.parseColor(incidence.getState().getColor()));

                holder.dateView.setText(incidence.getCreationDate());

                // INVISIBLE keeps the flag's space, so rows line up whether or not the flag shows.
                holder.flagImage.setVisibility(incidence.isChanged() ? View.VISIBLE : View.INVISIBLE);

                return v;
            }

            class IncidenceRowHolder {
                public View rowView;
                public TextView titleView;
                public TextView subtitleView;
                public TextView statusView;
                public TextView dateView;
                public ImageView flagImage;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(this::onIncidenceClick);
        return view;

    }
}
