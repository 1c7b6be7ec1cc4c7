/*
 * Shows a card item's children in a vertical main list, with optional one-item header and footer
 * lists. All three lists share CardAdapter, the row styles and a MarginDecoration. create filters
 * the items through VisibilityChecker. onCreateView finds the three lists, and onViewCreated wires
 * them up, drops the empty header or footer, restores scrolling and sets up map cameras. Map cells
 * register through onCellCreated, and resume, low memory and view destruction are forwarded to
 * every registered MapController.
 */
package app.contact;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cards.ui.CardAdapter;
import app.client.VisibilityChecker;
import app.map.MapController;
import com.cyvibex.adhoc.enfermeriablog.R;
import util.ColorUtils;

public class CardListFragment extends BaseFragment implements ItemFactory.Openable, CardAdapter.CellListener {

  /**
   * Lives on the fragment rather than the view, so it survives between onDestroyView and the next
   * onViewCreated.
   */
  private Parcelable savedListState = null;

  private JSONArray items;
  private JSONArray headerItems;
  private JSONArray footerItems;
  private JSONArray rowStyles;

  private RecyclerView mainList;
  private RelativeLayout rootView;
  private RecyclerView headerList;
  private RecyclerView footerList;
  private LinearLayoutManager layoutManager;

  private ArrayList<MapController> mapControllers = new ArrayList<>();

  public static CardListFragment create(JSONObject data, ContentFragment session) {
    CardListFragment fragment = new CardListFragment();
    fragment.setData(data, session);
    // The host's activity must already be attached when create runs, since the visibility checker
    // is built from its application context.
    fragment.items = VisibilityChecker.getInstance(session.getActivity().getApplicationContext()).filterVisible(fragment.getData().optJSONArray("items"));

    fragment.headerItems = new JSONArray();
    if (fragment.getData().has("headerItem")) {
      fragment.headerItems.put(fragment.getData().optJSONObject("headerItem"));
    }
    fragment.footerItems = new JSONArray();
    if (fragment.getData().has("footerItem")) {
      fragment.footerItems.put(fragment.getData().optJSONObject("footerItem"));
    }

    // May be null when the item has no "rowStyles"; it is handed to all three adapters unchanged.
    fragment.rowStyles = fragment.getData().optJSONArray("rowStyles");

    return fragment;
  }

  @Override public void onResume() {
    super.onResume();
    for (MapController c: mapControllers) {
      c.onResume();
    }
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // This field is reassigned for the header and footer, so it ends up pointing at the last
    // list's manager. Save and restore therefore go through mainList.getLayoutManager() instead.
    this.layoutManager = new LinearLayoutManager(getActivity());
    this.layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

    // Each list gets its own decoration instance, built from the same "marginCells" settings.
    mainList.addItemDecoration(new MarginDecoration(getData().optJSONObject("marginCells")));
    mainList.setAdapter(new CardAdapter(this.items, this.rowStyles, getSession(), this));
    mainList.setLayoutManager(layoutManager);

    if (headerItems.length() > 0) {
      this.layoutManager = new LinearLayoutManager(getActivity());
      headerList.addItemDecoration(new MarginDecoration(getData().optJSONObject("marginCells")));
      headerList.setAdapter(new CardAdapter(this.headerItems, this.rowStyles, getSession(), this));
      headerList.setLayoutManager(layoutManager);
      headerList.setOverScrollMode(View.OVER_SCROLL_NEVER);

    } else {
      // An empty header is taken out of the layout so it leaves no gap; headerList still refers to
      // the detached view.
      rootView.removeView(headerList);
    }

    if (footerItems.length() > 0) {
      this.layoutManager = new LinearLayoutManager(getActivity());
      footerList.addItemDecoration(new MarginDecoration(getData().optJSONObject("marginCells")));
      footerList.setAdapter(new CardAdapter(this.footerItems, this.rowStyles, getSession(), this));
      footerList.setLayoutManager(layoutManager);
      footerList.setOverScrollMode(View.OVER_SCROLL_NEVER);
    } else {
      rootView.removeView(footerList);
    }

    // the saved state belongs to the main list's layout manager
    if (savedListState != null) {
      // Restoring happens after all lists are built, on the main list whose state onDestroyView saved.
      mainList.getLayoutManager().onRestoreInstanceState(savedListState);
    }

    // Only cells that have reported themselves through onCellCreated before this point are set
    // up here; the rest set up their camera when their map is ready.
    for (MapController c: mapControllers) {
      c.setupCamera();
    }

    // The background color is applied only when a non-empty "backgroundColor" is given, overriding
    // the theme background set by the base class.
    if (getView() != null && !this.getData().optString("backgroundColor", "").equals("")) {
      getView().setBackgroundColor(ColorUtils.parseColor(this.getData().optString("backgroundColor")));
    }
  }

  /**
   * Opening a card list has no action of its own.
   */
  @Override public void open(Activity a) {

  }

  @Override public void onCellCreated(MapController c) {
    // Cells are added as they are created; onDestroyView empties the list.
    mapControllers.add(c);
  }

  @Override public Boolean shouldShow() {
    return true;
  }

  /**
   * Forwards the system's low-memory signal to every registered map cell.
   */
  @Override public void onLowMemory() {
    super.onLowMemory();
    for (MapController c: mapControllers) {
      c.onLowMemory();
    }
  }

  /**
   * Runs before onViewCreated, which relies on rootView and the three list fields assigned here.
   */
  @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_items, container, false);
    mainList = rootView.findViewById(R.id.itemList);
    headerList = rootView.findViewById(R.id.headerList);
    footerList = rootView.findViewById(R.id.footerList);
    return rootView;
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // Saves the main list's scroll state, to match the restore in onViewCreated.
    savedListState = mainList.getLayoutManager().onSaveInstanceState();
    for (MapController c: mapControllers) {
      c.saveCameraPosition();
    }
    // The cells of the gone view report anew when the view is created again.
    mapControllers.clear();
  }

  /**
   * An inner class, so that it can read the fragment's resources for the screen density; it must
   * be built while the fragment is attached.
   */
  private class MarginDecoration extends RecyclerView.ItemDecoration {
    private int topMargin = 0;

    private MarginDecoration(JSONObject marginCells) {
      if (marginCells != null) {
        // "vertical" is in dp. For example, 8 at density 2.0 gives a 16-pixel gap.
        topMargin = (int) (marginCells.optInt("vertical", 0) * getResources().getDisplayMetrics().density);
      }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
      // Position 0, and also NO_POSITION (-1), get no top offset, so gaps appear only between
      // cells.
      if (parent.getChildAdapterPosition(view) > 0) {
        outRect.top = topMargin;
      }
    }
  }
}
