/*
 * Feeds a Spinner with a title row placed before a list of strings: position 0 is the title and
 * cannot be selected, and position n maps to value n-1, so getCount reports one more than the list
 * size. Drop-down rows mark the entry equal to the stored selected string with a check icon, and
 * while drawing they move the spinner's selection to that entry.
 */
package com.prinerio.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.prinerio.R;

import java.util.List;
import java.util.Objects;

public class TitledSpinnerAdapter extends ArrayAdapter {

    private String title;
    private List<String> values;
    private Spinner spinner;
    private String selected;


    public TitledSpinnerAdapter(Spinner spin, List<String> vals, String title, String selected, int layout) {
        super(spin.getContext(), layout, vals);
        this.title = title;
        this.selected = selected;
        this.values = vals;
        this.spinner = spin;
    }

    //get the actual value for position (index) in spinner
    public String getValue(int position) {
        // An empty list yields an empty string for every position. Otherwise position 0 is clamped
        // to index 0, so with values [a, b], positions 0, 1, 2 give a, a, b.
        if(values.size()==0){
            return "";
        }else {
            int pos = position - 1;
            return (String) super.getItem(pos < 0 ? 0 : pos);
        }
    }

    //set selected string showing after choosing spinner item
    public void setSelected(String str){
        this.selected = str;
    }

    @Override
    public int getCount() {
        // The extra slot is for the title, so an empty list still gives a count of 1.
        return values.size() + 1;
    }

    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //show title at position 0
        if (position == 0) {
            LinearLayout view = (LinearLayout)inflater.inflate(R.layout.spinner_title, parent, false);
            ((TextView)view.getChildAt(0)).setText(this.title);
            parent.setPadding(0,0,0,0);
            return view;
        }
        //show val; an empty value gets an empty row of no height
        String val = getValue(position);
        if (TextUtils.isEmpty(val)) {
            return new View(getContext());
        }


        TextView view = (TextView)inflater.inflate(R.layout.spinner_item_textview, parent, false);
        view.setText(val);
        if (Objects.equals(val, this.selected)){
            view.setCompoundDrawablesWithIntrinsicBounds( null, null, getContext().getResources().getDrawable(R.drawable.ic_done_black_24dp, null), null);
            // This is a side effect of drawing: the spinner's selection follows whichever row
            // matches selected, so setSelected only takes effect once the drop-down is rendered.
            spinner.setSelection(position);
        }

        return view;
    }

    //get item according to position
    public Object getItem(int position) {
        return getValue(position);
    }
    // Disable click on title postion 0
    public boolean isEnabled(int position) {
        return position != 0;
    }
}
