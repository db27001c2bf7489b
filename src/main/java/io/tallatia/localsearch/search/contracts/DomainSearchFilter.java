/*
 * Holds the filter criteria as SearchFilter.mapToDomain produces them. List criteria stay arrays,
 * while the attachment, starred and time-bound criteria carry at most one value each.
 */
package io.tallatia.localsearch.search.contracts;

import com.google.gson.annotations.SerializedName;

public class DomainSearchFilter {
    public String[] appId;
    public String[] type;
    public String[] linkId;
    public Boolean hasAttachments;

    public Boolean isStarred;
    public String[] label;

    public String[] sentTo;
    public String[] sentFrom;
    public String[] createdBy;
    public String[] modifiedBy;
    public String[] assignedTo;
    public Long fromTime;
    public Long untilTime;
    public String[] shareddBy;
    public String[] sharedWith;
    /**
     * Gson reads and writes this field under the JSON key "class", which cannot be a Java field
     * name.
     */
    @SerializedName("class")
    public String[] _class;
    public Long eventTimeFrameStart;
    public Long eventTimeFrameEnd;
    public String[] rsvp;
    public String[] status;
}
