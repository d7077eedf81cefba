/*
 * Handles the user's contact details (name, email and phone), looking each child detail up by its
 * sub-type. required demands a valid phone number when updates or notices are switched on, then
 * defers to the parent rule. suggested returns the detail type's suggestion text when any of the
 * three contact fields present fails validation. setValue copies the reporter's contact fields
 * from a Report and keeps that report, which getReview later uses to hide the updates and notices
 * rows. For a registered user, getViews and getReview return empty lists and skip returns true.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.support.v4.R;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.detail.DetailList;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserOutline extends Outline {
    public UserOutline(DetailType detailType) {
        super(detailType);
        activityClass = DetailList.class;
    }


    /**
     * A missing phone detail counts as valid, so the phone rule only applies when the outline has
     * a phone field; a phone detail whose value is null fails.
     */
    private boolean isValidPhoneNumber(DetailTypeWrapper wrapper) {
        if (wrapper == null) return true;
        String value = wrapper.getValue();
        if (value == null) return false;
        // must be exactly ten digits
        if (value.trim().length() != 10)
            return false;
        // Example: "0123456789" parses, so ph is set and the result is true; "12345abcde" also has
        // ten characters, but parseLong throws, ph stays null and the result is false.
        Long ph = null;
        try {
            ph = Long.parseLong(value.trim());
        } catch (Exception e) {
        }
        return ph != null;
    }

    /**
     * Only a value that Boolean.parseBoolean reads as true (case-insensitive "true") counts, so a
     * null value or a missing detail gives false.
     */
    private boolean notNullAndTrue(DetailTypeWrapper wrapper) {
        if (wrapper == null) {
            return false;
        }
        return Boolean.parseBoolean(wrapper.getValue());
    }

    /**
     * Returns null when nothing is missing, otherwise a message. The phone check runs first, so
     * its message takes priority and the parent is asked only when it passes.
     */
    public String required(Activity context) {
        String ret = null;
        // when updates or notices are requested a valid phone number is needed
        DetailTypeWrapper phone = getBySubType("userPhone");
        DetailTypeWrapper getUpdates = getBySubType("userUpdates");
        DetailTypeWrapper getNotices = getBySubType("userNotices");
        // Example: userUpdates "true" and phone "12345" has five characters, so the phone message
        // is returned and super.required is never called.
        if (notNullAndTrue(getUpdates) || notNullAndTrue(getNotices)) {
            if (!isValidPhoneNumber(phone))
                ret = "A valid phone number is required to receive updates or notices";
        }
        if (ret == null)
            ret = super.required(context);
        return ret;
    }

    /**
     * Missing contact details count as valid here; the result is null when the detail type has no
     * suggestion text, or when all present fields pass valid(String).
     */
    public String suggested() {
        String ret = null;
        DetailTypeWrapper name = getBySubType("userName");
        DetailTypeWrapper email = getBySubType("userEmail");
        DetailTypeWrapper phone = getBySubType("userPhone");
        if (getDetailType().getSuggested() != null) {
            if (!valid(name) || !valid(email) || !valid(phone))
                ret = getDetailType().getSuggested();
        }
        return ret;
    }

    private boolean valid(DetailTypeWrapper wrapper) {
        if (wrapper == null) return true;
        return valid(wrapper.getValue());
    }

    /**
     * There are always three comma-separated slots, and a missing detail leaves its slot empty.
     * Example: name "N", no email detail and phone "0123456789" give "N, , 0123456789".
     */
    public String getValueText(Activity context) {
        String name = valueText(getBySubType("userName"), context);
        String email = valueText(getBySubType("userEmail"), context);
        String phone = valueText(getBySubType("userPhone"), context);
        return String.format("%s, %s, %s", name, email, phone);
    }

    /**
     * A missing detail gives empty text, as a blank one does.
     */
    private String valueText(DetailTypeWrapper wrapper, Activity context) {
        return wrapper == null ? "" : wrapper.getValueText(context);
    }

    /**
     * Set only by setValue; once non-null, getReview leaves out the userUpdates and userNotices
     * rows.
     */
    Report report;

    /**
     * The result is a header row carrying the outline's name, followed by every remaining child's
     * review rows, each indented.
     */
    public List<View> getReview(android.support.v7.app.AppCompatActivity context) {
        List<View> ret = new ArrayList<View>();
        //Skip this if we are registered
        if (((AppOrderApplication) context.getApplication()).getStartupData().getRegistered()) {
            return ret;
        }
        //just add in the name row
        ViewGroup vg = getRowWithName(context);
        // The empty TextView fills the header's right-hand container, so the name row shows no
        // value text of its own.
        TextView rightText = new TextView(context);
        ((ViewGroup) vg.findViewById(android.support.v4.R.id.right)).addView(rightText);
        ret.add(vg);
        //now add the child reviews, leaving out the updates and notices settings when a report is set
        for (DetailTypeWrapper detail : details) {
            Log.i("UserOutline", "Detail Type: " + detail.getDetailType().getType());
            if (report != null && (detail.getDetailType().getSubType().equals("userUpdates")
                    || detail.getDetailType().getSubType().equals("userNotices")))
                continue;
            List<View> views = detail.getReview(context);
            for (View v : views) {
                //indent the row
                // Padding is in pixels and sets the row's other paddings to zero.
                v.setPadding(45, 0, 0, 0);
                ret.add(v);
            }
        }
        return ret;
    }

    /**
     * Nothing happens unless both arguments are non-null. The values map is not read beyond that
     * check, and only the name, email and phone details that exist are filled.
     */
    protected void setValue(Map<String, Detail> values, Report report) {
        if (values == null || report == null) return;
        this.report = report;
        DetailTypeWrapper userName = getBySubType("userName");
        if (userName != null) {
            userName.setValue(report.getReporterName());
        }
        DetailTypeWrapper userEmail = getBySubType("userEmail");
        if (userEmail != null) {
            userEmail.setValue(report.getReporterEmail());
        }
        DetailTypeWrapper userPhone = getBySubType("userPhone");
        if (userPhone != null) {
            userPhone.setValue(report.getReporterPhone());
        }
    }

    @Override
    public List<View> getViews(android.support.v7.app.AppCompatActivity context) {
        //if the user is registered then don't show the row
        if (((AppOrderApplication) context.getApplication()).getStartupData().getRegistered()) {
            return new ArrayList<View>();
        } else {
            return super.getViews(context);
        }
    }

    /**
     * Uses the same registration check as getViews and getReview, so a registered user gets true
     * without the parent rule being consulted.
     */
    @Override
    public boolean skip(Activity context) {
        //if the user is registered then skip this row
        if (((AppOrderApplication) context.getApplication()).getStartupData().getRegistered()) {
            return true;
        } else {
            return super.skip(context);
        }
    }
}
