/*
 * Hosts a map element. One override inflates the map layout, and another adds an h_2 instance into
 * map_container and builds the MapController from the element data and host. The rest add a
 * map-type menu entry, show a single-choice picker for it, and pass resume and camera-saving calls
 * to the controller. H0 and t0 use the controller without a null check, so they depend on L0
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

import androidx.fragment.app.n_2;

import j2.h_2;

import app.map.MapController;

import app.res.Drawables;
import app.res.Ids;
import app.res.Layouts;
import app.res.Strings;

import org.json.JSONObject;

public class MapFragment2 extends BaseFragment implements ItemFactory.Openable {

  private MapController controller;
  private h_2 mapState;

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

  public static MapFragment2 create(JSONObject json, ContentFragment host) {
    MapFragment2 instance = new MapFragment2();
    instance.setData(json, host);

    return instance;
  }
  @Override
  public boolean A0(MenuItem item) {
    // The null check keeps the picker from opening before L0 has built the controller, and other
    // menu items go to the superclass.
    if (item.getItemId() == Ids.map_type && controller != null) {
      CharSequence[] items = new CharSequence[] {
          this.T(Strings.map_type_normal),
          this.T(Strings.map_type_satellite),
          this.T(Strings.map_type_terrain),
          this.T(Strings.map_type_hybrid)
      };

      AlertDialog.Builder builder = new AlertDialog.Builder(r());
      builder.setTitle(this.T(Strings.map_type));

      builder.setSingleChoiceItems(items, controller.getZoom() - 1, (dialog, which) -> this.onChoiceSelected(dialog, which));
      AlertDialog alert = builder.create();

      alert.setCanceledOnTouchOutside(true);
      alert.show();

      return true;
    }

    return super.A0(item);
  }

  @Override
  public void H0() {
    super.H0();

    v1(true);
    controller.onResume();
  }

  @Override
  public void L0(View view, Bundle savedInstanceState) {
    super.L0(view, savedInstanceState);

    mapState = h_2.H1();

    // The transaction adds mapState to map_container, and the controller is then built over that
    // same h_2 before setupCamera runs.
    n_2 transaction = this.D().b();
    transaction.c(Ids.map_container, mapState);
    transaction.g();

    controller = new MapController(r(), mapState, getData(), getHost());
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
  public void p0(Menu menu, MenuInflater inflater) {
    menu.add(Menu.NONE, Ids.map_type, Menu.NONE, this.T(Strings.map_type))
        .setIcon(Drawables.map_type)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
  }

  @Override
  public View q0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(Layouts.map, container, false);
  }

  @Override
  public void t0() {
    super.t0();

    controller.saveCameraPosition();
  }
}
