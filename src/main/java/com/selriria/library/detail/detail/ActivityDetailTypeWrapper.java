/*
 * Base for details edited in a separate activity, shown in the list as a single row with the
 * current value and a forward arrow. Clicking the row's right-hand area triggers
 * getActivitySelectedListener. Display-only details instead show their review rows, and no rows at
 * all when everything is blank. The two text helpers join the children's value texts, skipping
 * empty ones.
 */
package com.selriria.library.detail.detail;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selriria.AppOrder.R;
import com.selriria.library.domain.DetailType;

import java.util.ArrayList;
import java.util.List;

public abstract class ActivityDetailTypeWrapper extends DetailTypeWrapper {
    private static final String TAG = ActivityDetailTypeWrapper.class.toString();
    /**
     * Subclasses can override this to supply a different drawable.
     */
    protected int getIcon() {
        return R.drawable.ic_menu_edit;
    }

    public ActivityDetailTypeWrapper(DetailType detailType) {
        super(detailType);
    }

    /**
     * There are three outcomes: review rows or nothing for display-only details, one edit row when
     * the phone flag is set, otherwise an empty list. The display-only check comes first, so it
     * wins over the phone flag.
     */
    public List<View> getViews(AppCompatActivity context) {
        List<View> ret = new ArrayList<View>();
        //if display only then only add this when there is something to display
        if (detailType.getDisplayOnly()) {
            if (allBlank(context))
                return ret;
            else
                return getReview(context);
        }
        //If we have a phone then add to the list
        if (detailType.getPhone()) {
            ViewGroup vg = (ViewGroup) View.inflate(context, R.layout.detail_edit_row, null);
            setName(vg);
            maybeAddIcon(context, vg);
            maybeAddInfo(vg, context);
            TextView val = (TextView) vg.findViewById(R.id.value);
            val.setText(getValueText(context));

            LinearLayout right = (LinearLayout) vg.findViewById(android.support.v4.R.id.right);
            // The button is removed so that the whole right container, with its arrow, acts as the
            // click target set below.
            right.removeView(vg.findViewById(R.id.button));
            // put an arrow in the detail view imagebutton, and make the row a button.
            ImageView iv = (ImageView) vg.findViewById(R.id.right_arrow);
            iv.setImageResource(R.drawable.go_next);

            right.setOnClickListener(getActivitySelectedListener());
            ret.add(vg);
        }

        return ret;
    }

    /**
     * The delimiter is empty before the first append, so there is no leading comma. Example:
     * children "a", "" and "b" give "a, b".
     */
    public String getValuesText(Activity context) {
        StringBuilder ret = new StringBuilder();
        String delimiter = "";
        for (DetailTypeWrapper wrapper : getDetails()) {
            if (wrapper.getValueText(context) == null || wrapper.getValueText(context).equals(""))
                continue;
            ret.append(delimiter);
            ret.append(wrapper.getValueText(context));
            delimiter = ", ";
        }
        return ret.toString();
    }

    public String getValueTextPlusDescription(Activity context) {
        StringBuilder ret = new StringBuilder();
        String delimiter = "";
        for (DetailTypeWrapper wrapper : getDetails()) {
            if (wrapper.getValueText(context) == null || wrapper.getValueText(context).equals(""))
                continue;
            ret.append(delimiter);
            ret.append(wrapper.getValueText(context));
            // A description that is null or the literal text "null" is left out. Entries are
            // separated by a blank line, e.g. "x - d\n\ny".
            if (wrapper.getDetailType().getDescription() != null && !wrapper.getDetailType().getDescription().equals("null")) {
                ret.append(" - ");
                ret.append(wrapper.getDetailType().getDescription());
            }
            delimiter = "\n\n";
        }
        return ret.toString();
    }

}
