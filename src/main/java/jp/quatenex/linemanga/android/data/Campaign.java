/*
 * A Serializable campaign record whose title, description and start and finish dates are kept as
 * raw strings. It can be filled in two ways: by Gson through the @SerializedName keys, or by
 * setFromJSON from an org.json object that uses the same keys. It defines field-by-field equality,
 * a matching hash and a readable toString.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Campaign implements Serializable {

    private static final long serialVersionUID = 1497356179850755861L;

    @SerializedName("description")
    private String description;
    @SerializedName("title")
    private String title;
    @SerializedName("started_on")
    private String startedOn;
    @SerializedName("finished_on")
    private String finishedOn;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStartedOn() {
        return startedOn;
    }

    public void setStartedOn(String startedOn) {
        this.startedOn = startedOn;
    }

    public String getFinishedOn() {
        return finishedOn;
    }

    public void setFinishedOn(String finishedOn) {
        this.finishedOn = finishedOn;
    }

    /**
     * equals calls this on the other object, so a subclass that overrides it to reject Campaign
     * keeps equality symmetric.
     */
    protected boolean canEqual(Object o) {
        return o instanceof Campaign;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Campaign)) {
            return false;
        }
        Campaign other = (Campaign) o;
        if (!other.canEqual(this)) {
            return false;
        }
        String thisDescription = getDescription();
        String otherDescription = other.getDescription();
        // For each string field, two nulls match, null against non-null fails, and otherwise
        // String.equals decides. The first mismatch returns false.
        if (thisDescription == null ? otherDescription != null : !thisDescription.equals(otherDescription)) {
            return false;
        }
        String thisTitle = getTitle();
        String otherTitle = other.getTitle();
        if (thisTitle == null ? otherTitle != null : !thisTitle.equals(otherTitle)) {
            return false;
        }
        String thisStartedOn = getStartedOn();
        String otherStartedOn = other.getStartedOn();
        if (thisStartedOn == null ? otherStartedOn != null : !thisStartedOn.equals(otherStartedOn)) {
            return false;
        }
        String thisFinishedOn = getFinishedOn();
        String otherFinishedOn = other.getFinishedOn();
        if (thisFinishedOn == null ? otherFinishedOn != null : !thisFinishedOn.equals(otherFinishedOn)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Goes in the same order as equals: start at 1, then for each field multiply by 59 and add
        // its hash, or 0 for null. A Campaign with all four fields null hashes to 59 to the fourth
        // power, 12117361.
        int hash = 1;
        String thisDescription = getDescription();
        hash = hash * 59 + (thisDescription == null ? 0 : thisDescription.hashCode());
        String thisTitle = getTitle();
        hash = hash * 59 + (thisTitle == null ? 0 : thisTitle.hashCode());
        String thisStartedOn = getStartedOn();
        hash = hash * 59 + (thisStartedOn == null ? 0 : thisStartedOn.hashCode());
        String thisFinishedOn = getFinishedOn();
        hash = hash * 59 + (thisFinishedOn == null ? 0 : thisFinishedOn.hashCode());
        return hash;
    }

    @Override
    public String toString() {
        return "Campaign(description=" + getDescription() + ", title=" + getTitle() + ", startedOn=" + getStartedOn()
                + ", finishedOn=" + getFinishedOn() + ")";
    }

    /**
     * Only keys that are present and not JSON null overwrite a field. Absent or null keys leave
     * the earlier value, so calling this on a used instance merges rather than replaces. The dates
     * are stored as given, without parsing or checking.
     */
    public void setFromJSON(JSONObject root) throws JSONException {
        if (root.has("description") && !root.isNull("description")) {
            description = root.getString("description");
        }
        if (root.has("title") && !root.isNull("title")) {
            title = root.getString("title");
        }
        if (root.has("started_on") && !root.isNull("started_on")) {
            startedOn = root.getString("started_on");
        }
        if (root.has("finished_on") && !root.isNull("finished_on")) {
            finishedOn = root.getString("finished_on");
        }
    }
}
