package com.selriria.library.detail;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.DetailActivityCore;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;

import java.util.ArrayList;
import java.util.List;

/**
 * Outline that always runs as a wizard, stepping through its details in order.
 */
public class Wizard extends Outline {
    private static final String TAG = Wizard.class.toString();

    public Wizard(DetailType detailType) {
        super(detailType);
        wizard = true;
    }

    public void editMe(final Activity context) {
        //start the wizard by going to the first DetailWrapper for this
        final AppOrderApplication app = ((AppOrderApplication) context.getApplication());
        String required = app.getWorkingReportType().getDetails().required(context, this);
        //if we have a next then we don't care about the required.
        if ((super.getNext() == null) && required != null && !required.equals(FOUND_UP_TO_DETAIL)) {
            super.requiredMissingAlert(context, required);
            return;
        }

        // Needs at least one detail. The first one becomes current before its activity starts with
        // request code 300.
        DetailTypeWrapper wrapper = details.get(0);
        Intent intent = wrapper.intent(context);
        app.getWorkingReportType().setCurrent(wrapper);
        context.startActivityForResult(intent, DetailActivityCore.EDIT_DETAIL);
    }

    /**
     * Ignores the argument so the wizard flag always stays true.
     */
    protected void setWizard(boolean wizard) {
        //don't change the wizard value
        this.wizard = true;
    }

    public List<View> getReview(AppCompatActivity context) {
        ArrayList<View> output = new ArrayList<View>();
        //if the main type is hidden then the children will be hidden, so only
        //return the children, if the main is shown.
        if (detailType.getPhone())
            getChildReviews(context, output);
        return output;
    }
}
