/*
 * Provides a spinner whose drop-down begins with a disabled title row, followed by entries read
 * from a string-array resource named in layout attributes. The constructor only reads attributes;
 * entries and the adapter are created when the view is attached, and a selection listener is
 * installed at that time. The inner adapter shifts positions by one for the title row and puts a
 * check icon on the entry matching its remembered selected value. Both the selection listener and
 * setSelectedText update that value, and the selection listener passes the chosen text on to an
 * optional callback.
 */
package com.prinerio.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.prinerio.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class exSpinner extends Spinner {
    /**
     * Callback receiving this spinner and the text of the chosen row.
     */
    public interface OnSpinnerItemSelectedListener {
        public void onSpinnerItemSelected(exSpinner view, String selectedValue);
    }

    /**
     * Id of the string array supplying entries; 0 means none, and then no adapter is created on
     * attach.
     */
    private int entriesResId;
    private String title;
    /**
     * Row layout handed to ArrayAdapter; falls back to a bordered text view when the attribute is
     * missing.
     */
    private int textLayoutResId;
    /**
     * Typeface name that setSelectedText passes to an exTextView shown as the current selection.
     */
    private String typeFaceName;
    private OnSpinnerItemSelectedListener itemSelectedListener;
    private exSpinner spinner;
    private SpinnerItemAdapter adapter;

    /**
     * Adapter whose list is one row longer than its items: position 0 is the title, and position n
     * shows items[n-1].
     */
    public class SpinnerItemAdapter extends ArrayAdapter {

        private List<String> items;
        private String titleText;
        private String selectedValue;
        private LayoutInflater inflater;
        private Spinner owner;

        public SpinnerItemAdapter(Spinner owner, List<String> items, String title, String selectedValue) {
            super(owner.getContext(), textLayoutResId, items);
            this.titleText = title;
            this.selectedValue = selectedValue;
            this.items = items;
            this.owner = owner;
        }

        // position 0 is the title row, so entries are shifted by one
        public String getEntry(int position) {
            String ret = "";

            if(items.size() == 0) {
                return ret;
            }

            int itemPosition = position - 1;

            // Position 0 is clamped to the first entry, so with items [A, B] getItem(0) and
            // getItem(1) both give A, and getItem(2) gives B.
            if(itemPosition < 0) {
                itemPosition = 0;
            }

            ret = (String)super.getItem(itemPosition);

            return ret;
        }

        public void setSelectedValue(String value) {
            this.selectedValue = value;
        }

        @Override
        public int getCount() {
            return this.items.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public boolean isEnabled(int position) {
            // The title row cannot be chosen from the drop-down; all other positions can.
            if(position == 0) {
                return false;
            }
            else {
                return true;
            }
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The inflater is fetched once and reused for every row.
            if(inflater == null) {
                inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            View item = null;

            if(position == 0) {
                item = inflater.inflate(R.layout.spinner_title, parent, false);
                TextView title = (TextView) ((LinearLayout)item).getChildAt(0);
                title.setText(this.titleText);
                parent.setPadding(0, 0, 0, 0);
            }else {
                String itemText = getEntry(position);

                if(!TextUtils.isEmpty(itemText)) {
                    item = inflater.inflate(R.layout.spinner_item_textview, parent, false);
                    TextView text = (TextView)item;
                    text.setText(itemText);

                    // A row matching the remembered value gets a check icon and moves the
                    // spinner's selection to its position, so the collapsed view follows that
                    // value.
                    if(Objects.equals(itemText, selectedValue)) {
                        Drawable icon = getContext().getResources().getDrawable(R.drawable.ic_done_black_24dp, null);
                        text.setCompoundDrawablesWithIntrinsicBounds(null,null,icon,null);
                        this.owner.setSelection(position);
                    }
                }
            }

            return item;
        }
    }

    public exSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        entriesResId = 0;
        // The typed array is recycled below once all attributes have been read.
        TypedArray styles = context.getTheme().obtainStyledAttributes(attrs, R.styleable.exSpinner, 0, 0);

        entriesResId = styles.getResourceId(R.styleable.exSpinner_resource, 0);
        title = styles.getString(R.styleable.exSpinner_title);

        if(TextUtils.isEmpty(title)) {
            // Default title used when the layout gives none or an empty one.
            title = "Please Select";
        }

        textLayoutResId = styles.getResourceId(R.styleable.exSpinner_textLayout, 0);

        if(textLayoutResId == 0) {
            textLayoutResId = R.layout.spinner_textview_border;
        }

        typeFaceName = styles.getString(R.styleable.exSpinner_spinner_typeFace);

        styles.recycle();

        spinner = this;
    }

    public void setOnSpinnerItemSelectedListener(OnSpinnerItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Entries load on attach rather than in the constructor; a missing array resource is
        // caught and leaves the spinner without an adapter.
        if(entriesResId != 0) {
            try {
                String[] entries = getContext().getResources().getStringArray(entriesResId);

                if(entries.length > 0) {
                    ArrayList<String> items = new ArrayList<>();

                    for(int i = 0; i < entries.length; i++) {
                        // Blank strings are dropped, so every row after the title has text.
                        if(!TextUtils.isEmpty(entries[i])) {
                            items.add(entries[i]);
                        }
                    }

                    // Starts with no selected value, so no row carries the check icon until a
                    // selection is made.
                    adapter = new SpinnerItemAdapter(spinner, items, title,"");
                    setAdapter(adapter);
                }
            }
            catch(Resources.NotFoundException ex) {

            }
        }

        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's remembered value is updated before the callback runs, so the next
                // drop-down marks the newly chosen row.
                if(spinner.getSelectedItem() != null) {
                    if((adapter) != null) {
                        adapter.setSelectedValue(spinner.getSelectedItem().toString());
                    }

                    if(itemSelectedListener != null) {
                        itemSelectedListener.onSpinnerItemSelected(spinner, spinner.getSelectedItem().toString());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Writes the text straight into the first child view, which shows the current selection, and
     * records it in the adapter so the drop-down marks the matching row; the adapter cast requires
     * a SpinnerItemAdapter.
     */
    public void setSelectedText(String text) {
        TextView selectedView = (TextView)spinner.getChildAt(0);

        if(selectedView != null) {

            selectedView.setText(text);

            if(selectedView instanceof exTextView) {
                if(!TextUtils.isEmpty(typeFaceName)) {
                    ((exTextView)selectedView).setTypeFace(typeFaceName);
                }
            }

        }

        SpinnerItemAdapter adapter = (SpinnerItemAdapter)this.getAdapter();

        if(adapter != null) {
            adapter.setSelectedValue(text);
        }

    }
}
