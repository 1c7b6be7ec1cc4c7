/*
 * Hosts a map element. One override inflates the map layout, and another adds a SupportMapFragment instance into
 * map_container and builds the MapController from the element data and host. The rest add a
 * map-type menu entry, show a single-choice picker for it, and pass resume and camera-saving calls
 * to the controller. onResume and onDestroyView use the controller without a null check, so they depend on onViewCreated
 * having run first.
 */
package app.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.SupportMapFragment;

import app.map.MapController;

import com.cyvibex.adhoc.enfermeriablog.R;

import org.json.JSONObject;

public class MapPageFragment extends BaseFragment implements ItemFactory.Openable {

  private MapController controller;
  private SupportMapFragment supportMapFragment;

  // Choice positions 0..3 select map types 1..4
  private void onChoiceSelected(DialogInterface dialog, int which) {
    switch (which) {
      case 1:
        controller.setMapType(2);
        break;

      case 2:
        controller.setMapType(3);
        break;

      case 3:
        controller.setMapType(4);
        break;

      default:
        controller.setMapType(1);
    }
    // Position 0 and any unexpected value reach default and select type 1, and the dialog is
    // dismissed after every choice.
    dialog.dismiss();
  }

  public static MapPageFragment create(JSONObject json, ContentFragment host) {
    MapPageFragment instance = new MapPageFragment();
    instance.setData(json, host);

    return instance;
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The checks keep the picker from opening before onViewCreated has built the controller and
    // before the map has been delivered, and other menu items go to the superclass.
    if (item.getItemId() == R.id.map_type && controller != null && controller.getMapType() != 0) {
      CharSequence[] items = new CharSequence[] {
          this.getText(R.string.map_type_normal),
          this.getText(R.string.map_type_satellite),
          this.getText(R.string.map_type_terrain),
          this.getText(R.string.map_type_hybrid)
      };

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(this.getText(R.string.map_type));

      builder.setSingleChoiceItems(items, controller.getMapType() - 1, (dialog, which) -> this.onChoiceSelected(dialog, which));
      AlertDialog alert = builder.create();

      alert.setCanceledOnTouchOutside(true);
      alert.show();

      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();

    setHasOptionsMenu(true);
    controller.onResume();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    supportMapFragment = SupportMapFragment.newInstance();

    // The transaction adds supportMapFragment to map_container, and the controller is then built over that
    // same SupportMapFragment before setupCamera runs.
    FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
    transaction.add(R.id.map_container, supportMapFragment);
    transaction.commit();

    controller = new MapController(getActivity(), supportMapFragment, getData(), getSession());
    controller.setupCamera();
  }

  @Override
  public void open(Activity activity) {

  }

  @Override
  public Boolean shouldShow() {
    return true;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    menu.add(Menu.NONE, R.id.map_type, Menu.NONE, this.getText(R.string.map_type))
        .setIcon(R.drawable.map_type)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.map, container, false);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    controller.saveCameraPosition();
  }
}
