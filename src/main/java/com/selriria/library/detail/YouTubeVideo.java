/*
 * Holds a video detail whose id, title and description are packed into the single inherited value
 * string, separated by "###". setYouTubeId and setValue(Activity) build that string, and
 * getValue(Activity) splits it back into the fields. getReview refreshes the fields from value,
 * then adds a panel to the first review row with a thumbnail (when a local uri is set), the title
 * and the description.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.R;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selriria.library.activity.detail.DetailYouTubeVideo;
import com.selriria.library.domain.DetailType;
import com.selriria.library.utility.Utilities;

import java.util.List;

public class YouTubeVideo extends Wrapper {

    public static final String YTV_DELIMITER = "*YTV*";
    /**
     * String.split reads this as a regex, but '#' has no special meaning there, so it splits on
     * the literal text; trailing empty parts are dropped.
     */
    public static final String DELIMITER = "###";

    /**
     * A local content uri, used only to build the review thumbnail; setYouTubeId clears it.
     */
    private Uri uri = null;
    private String youTubeId = null;
    private String title = "";
    private String desc = "";

    public YouTubeVideo(DetailType detailType) {
        super(detailType);
        activityClass = DetailYouTubeVideo.class;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getYouTubeId() {
        return youTubeId;
    }

    public void setYouTubeId(String youTubeId) {
        this.youTubeId = youTubeId;
        uri = null;
        // Uses the current title and desc, so those setters must run first. setTitle and setDesc
        // on their own do not update value.
        value = youTubeId + DELIMITER + title + DELIMITER + desc;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Returns false and leaves the fields unchanged when value is null. Example: "abc###t###d"
     * gives three parts, but "abc######" splits to just ["abc"], so title and desc keep their
     * earlier values.
     */
    public boolean getValue(Activity context) {
        if (value == null)
            return false;
        String[] vals = value.split(DELIMITER);
        if (vals.length > 0)
            youTubeId = vals[0];
        if (vals.length > 1)
            title = vals[1];
        if (vals.length > 2)
            desc = vals[2];
        return true;
    }

    @Override
    public void setValue(Activity context) {
        // Blank entries become "none", so every packed part is non-empty and a later split returns
        // all of them.
        EditText editText = (EditText) context.findViewById(R.id.title);
        title = editText.getText().toString();
        if (title == null || title.trim().equals(""))
            title = "none";
        editText = (EditText) context.findViewById(com.selriria.AppOrder.R.id.description);
        desc = editText.getText().toString();
        if (desc == null || desc.trim().equals(""))
            desc = "none";
        value = null;
        if (youTubeId != null) {
            value = youTubeId + DELIMITER + title + DELIMITER + desc;
        } else {
            // With no id, value starts with the separator, so the first part getValue reads
            // becomes the id slot.
            value = DELIMITER + title + DELIMITER + desc;
        }
    }

    /**
     * Reads the fields as they stand rather than value, so callers need getValue first to reflect
     * stored text.
     */
    public String getValueText(Activity context) {
        return String.format("%s\n%s", title, desc);
    }

    @Override
    public List<View> getReview(AppCompatActivity context) {
        getValue(context);
        List<View> output = super.getReview(context);
        // Hides the row's plain value text, because the video panel added below takes its place.
        output.get(0).findViewById(com.selriria.AppOrder.R.id.value).setVisibility(View.GONE);
        //now put the values in there
        ViewGroup vg = (ViewGroup) View.inflate(context, com.selriria.AppOrder.R.layout.review_video_right, null);
        if (uri != null) {
            String path = Utilities.getRealPathFromURI(context, uri);
            Bitmap bMap = ThumbnailUtils.createVideoThumbnail(path,
                    MediaStore.Video.Thumbnails.MINI_KIND);
            ((ImageView) vg.findViewById(com.selriria.AppOrder.R.id.thumbnail)).setImageBitmap(bMap);
        }
        ((TextView) vg.findViewById(R.id.title)).setText(title);
        ((TextView) vg.findViewById(com.selriria.AppOrder.R.id.description)).setText(desc);

        ((ViewGroup) output.get(0).findViewById(android.support.v4.R.id.right)).addView(vg);
        return output;
    }
}
