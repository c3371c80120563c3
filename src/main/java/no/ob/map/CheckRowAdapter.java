/*
 * Shows each item as a row with a name, a detail text and a checkbox, casting every item to
 * GroupActivity.CheckRow whatever T is.
 */
package no.ob.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

public class CheckRowAdapter<T> extends ArrayAdapter<T> {

    public CheckRowAdapter(Context context, int resource, int resourceId, List<T> objects) {
        super(context, resource, resourceId, objects);
    }
    public CheckRowAdapter(Context context, int row) {
        super(context, row);
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      Context context = getContext();
      LayoutInflater inflater = LayoutInflater.from(context);
      // A row is inflated on every call and convertView is never reused, so each listener lands on
      // a fresh checkbox.
      View row = inflater.inflate(R.layout.checkrow, parent, false);
      TextView label = (TextView) row.findViewById(R.id.label);
      GroupActivity.CheckRow it = (GroupActivity.CheckRow) getItem(position);
      String text = it.getName();
      label.setText(text);
      
      TextView detail = (TextView) row.findViewById(R.id.detail);
      text = it.getDisplay();
      detail.setText(text);
      
      CheckBox status = (CheckBox) row.findViewById(R.id.status);
      // setChecked runs before the item is attached as listener, so the initial state fires no
      // change; later toggles go to that row's item.
      status.setEnabled(it.getEnabled());
      status.setChecked(it.getState());
      status.setOnCheckedChangeListener(it);
      
      return row;
    }
  }
