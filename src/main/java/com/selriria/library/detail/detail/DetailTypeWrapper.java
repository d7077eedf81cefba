package com.selriria.library.detail.detail;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;
import com.selriria.library.activity.ReportEdit;
import com.selriria.library.activity.common.DetailActivityCore;
import com.selriria.library.activity.detail.DetailView;
import com.selriria.library.detail.AudioRecorder;
import com.selriria.library.detail.BooleanDetail;
import com.selriria.library.detail.Coordinates;
import com.selriria.library.detail.CopyFrom;
import com.selriria.library.detail.DateDetail;
import com.selriria.library.detail.DateTimeDetail;
import com.selriria.library.detail.EmailDetail;
import com.selriria.library.detail.HiddenDetail;
import com.selriria.library.detail.Location;
import com.selriria.library.detail.ManyToMany;
import com.selriria.library.detail.ManyToOne;
import com.selriria.library.detail.Menu;
import com.selriria.library.detail.Multiple;
import com.selriria.library.detail.NumberDetail;
import com.selriria.library.detail.OneToMany;
import com.selriria.library.detail.Outline;
import com.selriria.library.detail.PhoneDetail;
import com.selriria.library.detail.Photos;
import com.selriria.library.detail.SelectOne;
import com.selriria.library.detail.StringDetail;
import com.selriria.library.detail.Title;
import com.selriria.library.detail.UserOutline;
import com.selriria.library.detail.Wizard;
import com.selriria.library.detail.Wrapper;
import com.selriria.library.detail.YouTubeVideo;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One node of the report form: wraps a detail type, holds its value as text and its child
 * wrappers. The factory builds the tree from a report type's detail types.
 */
public abstract class DetailTypeWrapper {
	private static final String TAG = DetailTypeWrapper.class.toString();

	/**
	 * Intent extra put on the list a finished wizard goes back to, so the list does not open the
	 * wizard again.
	 */
	public static final String RETURN_FROM_WIZARD = "RETURN_FROM_WIZARD";

	/**
	 * Returned by required(Activity, DetailTypeWrapper) when the end detail is reached.
	 */
	public static final String FOUND_UP_TO_DETAIL = "FOUND_UP_TO_DETAIL";

	protected DetailType detailType;
	protected String value;
	/**
	 * The stored detail this value came from, or null.
	 */
	protected Detail detail;
	protected List<DetailTypeWrapper> details = new ArrayList<DetailTypeWrapper>();
	protected DetailTypeWrapper parent;
	protected boolean wizard = false;
	protected boolean creating = true;
	/**
	 * Inline details are edited in DetailView; the others name their own activity.
	 */
	protected Class<?> activityClass = DetailView.class;
	/**
	 * A suffix of the package name; when set, the activity is started by this action.
	 */
	protected String activityAction;

	private String submitWarning;
	private boolean suggestionShown = false;

	public DetailTypeWrapper(DetailType detailType) {
		this.detailType = detailType;
	}

	public static DetailTypeWrapper factory(DetailType detailType, boolean wizard) {
		return factory(detailType, wizard, null, null, null, null);
	}

	/**
	 * Builds the tree and fills it with the values of the report.
	 */
	public static DetailTypeWrapper factory(DetailType detailType, boolean wizard, Report report) {
		Map<String, Detail> values = new HashMap<String, Detail>();
		makeValueMap(values, report.getDetails());
		DetailTypeWrapper wrapper = factory(detailType, wizard, values, report, null, null);
		report.setDetailWrappers(wrapper);
		return wrapper;
	}

	/**
	 * Builds the wrapper for the detail type and, below it, one for each child type. Values are
	 * looked up by detail type id. A tree without a stored report (or one not yet on the server)
	 * is a tree being created.
	 */
	public static DetailTypeWrapper factory(DetailType detailType, boolean wizard, Map<String, Detail> values,
			Report report, DetailTypeWrapper parent, Activity activity) {
		DetailTypeWrapper wrapper = create(detailType, activity);
		wrapper.parent = parent;
		wrapper.setWizard(wizard);
		wrapper.creating = report == null || report.getId() == null || report.getId().equals("null");
		// A wizard passes its flag down, so its children step one after the other.
		for (DetailType child : detailType.getDetailTypes()) {
			wrapper.details.add(factory(child, wrapper.wizard, values, report, wrapper, activity));
		}
		wrapper.setValue(values, report);
		return wrapper;
	}

	private static DetailTypeWrapper create(DetailType detailType, Activity activity) {
		String type = detailType.getType() == null ? "" : detailType.getType();
		if (type.equals("text")) return new StringDetail(detailType);
		if (type.equals("number")) return new NumberDetail(detailType);
		if (type.equals("phone")) return new PhoneDetail(detailType);
		if (type.equals("email")) return new EmailDetail(detailType);
		if (type.equals("boolean")) return new BooleanDetail(detailType);
		if (type.equals("date")) return new DateDetail(detailType);
		if (type.equals("dateTime")) return new DateTimeDetail(detailType);
		if (type.equals("hidden")) return new HiddenDetail(detailType);
		if (type.equals("title")) return new Title(detailType);
		if (type.equals("select")) return new SelectOne(detailType);
		if (type.equals("menu")) return new Menu(detailType);
		if (type.equals("location")) return new Location(detailType);
		if (type.equals("coordinates")) return new Coordinates(detailType);
		if (type.equals("photo")) return new Photos(detailType);
		if (type.equals("audio")) return new AudioRecorder(detailType);
		if (type.equals("youTubeVideo")) return new YouTubeVideo(detailType);
		if (type.equals("manyToOne")) return new ManyToOne(detailType);
		if (type.equals("manyToMany")) return new ManyToMany(detailType);
		if (type.equals("copyFrom")) return new CopyFrom(detailType);
		if (type.equals("outline")) return new Outline(detailType);
		if (type.equals("userOutline")) return new UserOutline(detailType);
		if (type.equals("wizard")) return new Wizard(detailType);
		if (type.equals("multiple")) return new Multiple(detailType);
		if (type.equals("oneToMany")) return new OneToMany(detailType, activity);
		// e.g. "option", the choices under select and menu
		return new Wrapper(detailType);
	}

	/**
	 * Copies the values of the report into the fields of the tree that the report has.
	 */
	public static void setValues(DetailTypeWrapper target, Report source) {
		Map<String, Detail> values = new HashMap<String, Detail>();
		makeValueMap(values, source.getDetails());
		target.setValues(values, source);
	}

	private void setValues(Map<String, Detail> values, Report report) {
		for (DetailTypeWrapper wrapper : getDetails()) {
			wrapper.setValues(values, report);
		}
		if (values.containsKey(detailType.getId().toString())) {
			setValue(values, report);
		}
	}

	/**
	 * Keys every detail of the tree by its detail type id. An outer detail wins over an inner one
	 * with the same type, e.g. a multiple over its entries.
	 */
	protected static void makeValueMap(Map<String, Detail> values, List<Detail> details) {
		for (Detail d : details) {
			if (!values.containsKey(d.getDetailType())) {
				values.put(d.getDetailType(), d);
			}
			makeValueMap(values, d.getDetails());
		}
	}

	public DetailType getDetailType() {
		return detailType;
	}

	public List<DetailTypeWrapper> getDetails() {
		return details;
	}

	/**
	 * The given wrappers become this one's children.
	 */
	public void setDetails(List<DetailTypeWrapper> details) {
		this.details = details;
		for (DetailTypeWrapper wrapper : details) {
			wrapper.parent = this;
		}
	}

	protected List<DetailTypeWrapper> getOriginalDetails() {
		return details;
	}

	/**
	 * The children that hold values of this detail.
	 */
	public List<DetailTypeWrapper> getSelectedDetails() {
		return getDetails();
	}

	public DetailTypeWrapper getParent() {
		return parent;
	}

	public DetailTypeWrapper getRoot() {
		DetailTypeWrapper root = this;
		while (root.parent != null) {
			root = root.parent;
		}
		return root;
	}

	public DetailTypeWrapper getNext() {
		return sibling(1);
	}

	public DetailTypeWrapper getPrevious() {
		return sibling(-1);
	}

	private DetailTypeWrapper sibling(int offset) {
		if (parent == null) {
			return null;
		}
		List<DetailTypeWrapper> siblings = parent.getDetails();
		int i = siblings.indexOf(this) + offset;
		if (siblings.indexOf(this) < 0 || i < 0 || i >= siblings.size()) {
			return null;
		}
		return siblings.get(i);
	}

	public DetailTypeWrapper findDetailTypeById(Long id) {
		return findDetailTypeById(id.toString());
	}

	/**
	 * Searches this wrapper and everything below it; null when absent.
	 */
	public DetailTypeWrapper findDetailTypeById(final String id) {
		return find(new Match() {
			public boolean matches(DetailType detailType) {
				return detailType.getId() != null && detailType.getId().toString().equals(id);
			}
		});
	}

	public DetailTypeWrapper findDetailTypeByType(final String type) {
		return find(new Match() {
			public boolean matches(DetailType detailType) {
				return type.equals(detailType.getType());
			}
		});
	}

	/**
	 * The name is compared ignoring case.
	 */
	public DetailTypeWrapper findDetailTypeByName(final String name) {
		return find(new Match() {
			public boolean matches(DetailType detailType) {
				return name.equalsIgnoreCase(detailType.getName());
			}
		});
	}

	private interface Match {
		boolean matches(DetailType detailType);
	}

	private DetailTypeWrapper find(Match match) {
		if (match.matches(detailType)) {
			return this;
		}
		for (DetailTypeWrapper wrapper : getDetails()) {
			DetailTypeWrapper found = wrapper.find(match);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The child with the sub type, or null.
	 */
	public DetailTypeWrapper getBySubType(String subType) {
		for (DetailTypeWrapper wrapper : getDetails()) {
			if (subType.equals(wrapper.getDetailType().getSubType())) {
				return wrapper;
			}
		}
		return null;
	}

	public boolean isCreating() {
		return creating;
	}

	protected void setWizard(boolean wizard) {
		this.wizard = wizard;
	}

	public Class<?> getActivityClass() {
		return activityClass;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Puts the value into this detail's views; true when there is a value.
	 */
	public boolean getValue(Activity activity) {
		return valid(value);
	}

	/**
	 * Reads the value back from this detail's views.
	 */
	public void setValue(Activity activity) {
	}

	public void setValue(boolean b) {
		value = b ? "YES" : "NO";
	}

	public void setValue(String value) {
		this.value = value;
	}

	protected void setValue(Map<String, Detail> values, Report report) {
		if (values == null) {
			return;
		}
		Detail d = values.get(detailType.getId().toString());
		if (d == null) {
			return;
		}
		detail = d;
		value = d.getValue();
	}

	public void copy(DetailTypeWrapper from) {
		value = from.getValue();
	}

	/**
	 * Clears the values of the tree for a new report. A detail type with the constraint sticky =
	 * "true" keeps its value, so it carries over from the last report.
	 */
	public void reset(Context context) {
		if (!detailType.constraintEquals("sticky", "true")) {
			value = null;
		}
		detail = null;
		submitWarning = null;
		creating = true;
		for (DetailTypeWrapper wrapper : getDetails()) {
			wrapper.reset(context);
		}
	}

	public boolean allBlank(Activity activity) {
		if (valid(value)) {
			return false;
		}
		for (DetailTypeWrapper wrapper : getSelectedDetails()) {
			if (!wrapper.allBlank(activity)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Present: not null, not blank and not the text "null".
	 */
	public boolean valid(String value) {
		return value != null && !value.trim().equals("") && !value.equals("null");
	}

	public String getValueText(Activity activity) {
		return valid(value) ? value : "";
	}

	/**
	 * The value text followed by " - " and the description, when there is one.
	 */
	public String getValueTextPlusDescription(Activity activity) {
		String description = detailType.getDescription();
		if (!valid(description)) {
			return getValueText(activity);
		}
		return getValueText(activity) + " - " + description;
	}

	/**
	 * Edit rows: inline details get their row with the editor, the others a row that opens their
	 * activity. Display-only details show their review when they have something to show.
	 */
	public List<View> getViews(AppCompatActivity activity) {
		List<View> views = new ArrayList<View>();
		if (detailType.getDisplayOnly()) {
			return allBlank(activity) ? views : getReview(activity);
		}
		if (!detailType.getPhone()) {
			return views;
		}
		if (activityClass.equals(DetailView.class)) {
			views.add(getRowWithName(activity));
		} else {
			ViewGroup row = getRowWithNameValue(activity);
			maybeAddIcon(activity, row);
			((ImageView) row.findViewById(R.id.right_arrow)).setImageResource(R.drawable.go_next);
			row.findViewById(android.support.v4.R.id.right).setOnClickListener(getActivitySelectedListener());
			views.add(row);
		}
		return views;
	}

	/**
	 * Read-only rows: the name in bold and the value text.
	 */
	public List<View> getReview(AppCompatActivity activity) {
		List<View> views = new ArrayList<View>();
		if (detailType.getPhone()) {
			ViewGroup row = getRowWithNameValue(activity);
			((TextView) row.findViewById(R.id.name)).setTypeface(Typeface.DEFAULT_BOLD);
			views.add(row);
		}
		return views;
	}

	/**
	 * A row with the name only; subclasses put their editor into it.
	 */
	public ViewGroup getRowWithName(Activity activity) {
		ViewGroup row = (ViewGroup) View.inflate(activity, R.layout.detail_edit_row, null);
		setName(row);
		row.findViewById(R.id.value).setVisibility(View.GONE);
		row.findViewById(R.id.button).setVisibility(View.GONE);
		return row;
	}

	public ViewGroup getRowWithNameValue(Activity activity) {
		ViewGroup row = (ViewGroup) View.inflate(activity, R.layout.detail_edit_row, null);
		setName(row);
		((TextView) row.findViewById(R.id.value)).setText(getValueText(activity));
		row.findViewById(R.id.button).setVisibility(View.GONE);
		return row;
	}

	protected void setName(ViewGroup row) {
		((TextView) row.findViewById(R.id.name)).setText(detailType.getName());
		if (isRequired()) {
			row.findViewById(R.id.required).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 0 means no icon.
	 */
	protected int getIcon() {
		return 0;
	}

	protected void maybeAddIcon(Activity activity, ViewGroup row) {
		ImageView icon = (ImageView) row.findViewById(android.support.v4.R.id.icon);
		if (icon == null || getIcon() == 0) {
			return;
		}
		icon.setImageResource(getIcon());
		icon.setVisibility(View.VISIBLE);
	}

	/**
	 * A detail type with a description gets an info button that shows it.
	 */
	protected void maybeAddInfo(ViewGroup row, final Activity activity) {
		final String description = detailType.getDescription();
		if (!valid(description)) {
			return;
		}
		ImageButton info = new ImageButton(activity);
		info.setImageResource(android.R.drawable.ic_dialog_info);
		info.setBackgroundColor(Color.TRANSPARENT);
		info.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(activity)
						.setTitle(detailType.getName())
						.setMessage(description)
						.setPositiveButton("OK", null)
						.show();
			}
		});
		((ViewGroup) row.findViewById(android.support.v4.R.id.right)).addView(info, 0);
	}

	protected View.OnClickListener getActivitySelectedListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Context context = v.getContext();
				while (!(context instanceof Activity) && context instanceof ContextWrapper) {
					context = ((ContextWrapper) context).getBaseContext();
				}
				editMe((Activity) context);
			}
		};
	}

	public boolean isRequired() {
		return detailType.getRequired() != null && detailType.getRequired();
	}

	/**
	 * A message when a required value is missing, otherwise null.
	 */
	public String required(Activity activity) {
		if (isRequired() && !valid(value)) {
			return String.format("%s is required.", detailType.getName());
		}
		return null;
	}

	/**
	 * Checks the details ordered before end; FOUND_UP_TO_DETAIL once end is reached.
	 */
	public String required(Activity activity, DetailTypeWrapper end) {
		if (this.equals(end)) {
			return FOUND_UP_TO_DETAIL;
		}
		return required(activity);
	}

	/**
	 * The detail type's suggested text while the value is missing, otherwise null.
	 */
	public String suggested() {
		String suggested = detailType.getSuggested();
		if (valid(suggested) && !valid(value)) {
			return suggested;
		}
		return null;
	}

	/**
	 * Checks before a submit. A missing required value stops it. A suggestion is shown once and
	 * stops that submit; the next one goes ahead.
	 */
	public boolean proceed(Activity activity) {
		String message = required(activity);
		if (message != null) {
			requiredMissingAlert(activity, message);
			return false;
		}
		message = suggested();
		if (message != null && !suggestionShown) {
			suggestionShown = true;
			new AlertDialog.Builder(activity)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle("Suggested")
					.setMessage(message)
					.setPositiveButton("OK", null)
					.show();
			return false;
		}
		return true;
	}

	public void requiredMissingAlert(Activity activity, String message) {
		new AlertDialog.Builder(activity)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle("Required")
				.setMessage(message)
				.setPositiveButton("OK", null)
				.show();
	}

	/**
	 * True when this detail or one below it has a warning.
	 */
	public boolean hasSubmitWarning() {
		return getSubmitWarning() != null;
	}

	/**
	 * This detail's warning, else the first one below it; "" counts as none.
	 */
	public String getSubmitWarning() {
		if (submitWarning != null && !submitWarning.equals("")) {
			return submitWarning;
		}
		for (DetailTypeWrapper wrapper : getDetails()) {
			String warning = wrapper.getSubmitWarning();
			if (warning != null) {
				return warning;
			}
		}
		return null;
	}

	public void setSubmitWarning(String submitWarning) {
		this.submitWarning = submitWarning;
	}

	/**
	 * The constraint inputFormatWarning of this detail type, else the first one below it.
	 */
	public String getInputFormatWarning() {
		String warning = detailType.findConstraint("inputFormatWarning");
		if (warning != null) {
			return warning;
		}
		for (DetailTypeWrapper wrapper : getDetails()) {
			warning = wrapper.getInputFormatWarning();
			if (warning != null) {
				return warning;
			}
		}
		return null;
	}

	/**
	 * The wizard steps over details that are not shown.
	 */
	public boolean skip(Activity activity) {
		return !detailType.getPhone();
	}

	/**
	 * Opens this detail's activity as the current detail, for DetailActivityCore.EDIT_DETAIL.
	 */
	public void editMe(Activity activity) {
		((AppOrderApplication) activity.getApplication()).getWorkingReportType().setCurrent(this);
		activity.startActivityForResult(intent(activity), DetailActivityCore.EDIT_DETAIL);
	}

	public Intent intent(Activity activity) {
		if (activityAction != null) {
			Intent intent = new Intent(activity.getPackageName() + activityAction);
			intent.setPackage(activity.getPackageName());
			return intent;
		}
		return new Intent(activity, activityClass);
	}

	/**
	 * Opens the report form with this detail as the current one.
	 */
	public void start(Activity activity) {
		Intent intent = reportEditIntent(activity);
		((AppOrderApplication) activity.getApplication()).getWorkingReportType().setCurrent(this);
		activity.startActivity(intent);
	}

	private static Intent reportEditIntent(Activity activity) {
		WorkingReportType workingReportType = ((AppOrderApplication) activity.getApplication()).getWorkingReportType();
		Intent intent = new Intent(activity, ReportEdit.class);
		intent.putExtra(ReportEdit.REPORT_TYPE_ID, workingReportType.getReportType(activity).getId().toString());
		return intent;
	}

	/**
	 * Opens the next wizard step, leaving out skipped details. Options of a select are not steps:
	 * after an option's fields the step after the select follows. When the steps run out, the
	 * list that holds the wizard is opened again on top of the steps.
	 */
	public void next(Activity activity) {
		DetailTypeWrapper step = this;
		while (step.parent != null) {
			if (!(step.parent instanceof SelectOne)) {
				DetailTypeWrapper next = step.getNext();
				while (next != null && next.skip(activity)) {
					next = next.getNext();
				}
				if (next != null) {
					next.editMe(activity);
					return;
				}
			}
			// The parent's siblings are steps only when the grandparent is a wizard too.
			if (step.parent.parent == null || !step.parent.parent.wizard) {
				break;
			}
			step = step.parent;
		}
		DetailTypeWrapper container = step.parent == null ? step : step.parent;
		DetailTypeWrapper list = container.parent == null ? container : container.parent;
		Log.d(TAG, "wizard done, back to " + list.getDetailType().getName());
		Intent intent = list.parent == null ? reportEditIntent(activity) : list.intent(activity);
		((AppOrderApplication) activity.getApplication()).getWorkingReportType().setCurrent(list);
		intent.putExtra(RETURN_FROM_WIZARD, "true");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	/**
	 * Hooks for the detail's own screen.
	 */
	public void customizeView(AppCompatActivity activity) {
	}

	public boolean customizeMenu(AppCompatActivity activity, android.view.Menu menu) {
		return false;
	}

	public boolean onOptionsItemSelected(Activity activity, MenuItem item) {
		return false;
	}

	/**
	 * True when the back button was handled here.
	 */
	public boolean interceptBackButton(Activity activity, boolean handled) {
		return handled;
	}

	protected void findAudio(List<AudioRecorder> audioRecorders) {
		for (DetailTypeWrapper wrapper : getDetails()) {
			wrapper.findAudio(audioRecorders);
		}
	}

	/**
	 * The audio recorders of the tree, for the upload.
	 */
	public List<AudioRecorder> getAudioRecorders() {
		List<AudioRecorder> audioRecorders = new ArrayList<AudioRecorder>();
		findAudio(audioRecorders);
		return audioRecorders;
	}

	public void toXML(StringBuilder buf) {
		toXML_(buf);
	}

	/**
	 * The plain form: {@code <Detail detailType="1001"><![CDATA[value]]>children</Detail>}.
	 */
	protected void toXML_(StringBuilder buf) {
		buf.append(String.format("<Detail detailType=\"%d\">", detailType.getId()));
		if (value != null) {
			buf.append("<![CDATA[");
			buf.append(value.replace("]]>", "]]]]><![CDATA[>"));
			buf.append("]]>");
		}
		for (DetailTypeWrapper wrapper : getSelectedDetails()) {
			wrapper.toXML(buf);
		}
		buf.append("</Detail>");
	}

	/**
	 * The upload form of the whole report, written from the root.
	 */
	public String toXML(WorkingReportType workingReportType, Context context) {
		StringBuilder buf = new StringBuilder();
		buf.append(String.format("<Report reportTypeId=\"%d\">", workingReportType.getReportType(context).getId()));
		for (DetailTypeWrapper wrapper : getSelectedDetails()) {
			wrapper.toXML(buf);
		}
		buf.append("</Report>");
		return buf.toString();
	}

	public Detail toDetail() {
		Detail d = new Detail();
		d.setDetailType(detailType.getId().toString());
		d.setName(detailType.getName());
		d.setValue(value);
		for (DetailTypeWrapper wrapper : getSelectedDetails()) {
			d.getDetails().add(wrapper.toDetail());
		}
		return d;
	}
}
