/*
 * Holds a search filter in which every criterion is an array, so several filters can be combined.
 * The public array fields are collected once by reflection. merge and toString walk that shared
 * list: merge concatenates per field, and toString renders "name=v1&v2" parts joined by commas.
 * mapToDomain turns the filter into a DomainSearchFilter, collapsing the single-valued criteria
 * and throwing when one of them holds more than one value, which can happen after a merge.
 */
package io.tallatia.localsearch.search.contracts;

import com.google.gson.annotations.SerializedName;

import io.sentry.Sentry;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class SearchFilter implements Cloneable{
    public String[] appId;
    public String[] type;
    public String[] linkId;
    public Boolean[] hasAttachments;
    public Boolean[] isStarred;
    public String[] label;
    public String[] sentTo;
    public String[] sentFrom;
    public String[] createdBy;
    public String[] modifiedBy;
    public String[] assignedTo;
    public Long[] fromTime;
    public Long[] untilTime;
    public String[] shareddBy;
    public String[] sharedWith;
    @SerializedName("class")
    public String[] _class;
    public Long[] eventTimeFrameStart;
    public Long[] eventTimeFrameEnd;
    public String[] rsvp;
    public String[] status;

    /**
     * Collects every public array-typed field once at class load. A new array field joins merge
     * and toString automatically, but hasAny lists its fields by hand and must be edited
     * separately. Class.getFields gives no guaranteed order, so the order of parts in toString is
     * not fixed.
     */
    static Field[] _classFields = Arrays
            .stream(SearchFilter.class.getFields())
            .filter(x -> x.getType().isArray())
            .toArray(Field[]::new);

    static {
        for (Field field : _classFields) {
            field.setAccessible(true);
        }
    }

    /**
     * If one argument is null, the other is returned itself, not a copy. Otherwise each field of
     * the new filter takes whichever side is present, or both arrays concatenated with duplicates
     * kept. For example, appId {"a"} merged with {"a","b"} gives {"a","a","b"}.
     */
    public static SearchFilter merge(SearchFilter f1, SearchFilter f2) {
        if (f1 == null && f2 == null) return null;
        else if (f1 == null) return f2;
        else if (f2 == null) return f1;

        SearchFilter ret = new SearchFilter();
        try {
            for (Field field : _classFields) {
                // When only one side has a value, its array reference is stored as is, so the
                // result shares that array with the input.
                Object f1val = field.get(f1), f2val = field.get(f2);
                if (f1val == null && f2val == null) continue;
                else if (f1val == null) field.set(ret, f2val);
                else if (f2val == null) field.set(ret, f1val);
                else field.set(ret, union((Serializable[])f1val, (Serializable[])f2val));
            }
        } catch (IllegalAccessException e) {
            // On access failure the error is reported to Sentry, and ret is still returned with
            // whatever fields were set before the failure.
            Sentry.captureException(e);
        }
        return ret;
    }

    /**
     * Concatenates a1 then a2. ArrayUtils.addAll builds the result with a1's component type, so a
     * String[] stays String[] and merge's reflective set accepts it.
     */
    private static Serializable[] union(Serializable[] a1, Serializable[] a2) {
        return ArrayUtils.addAll(a1, a2);
    }

    /**
     * Uses the Java field name, so _class prints as "_class". For example, label {"x","y"} gives
     * "label=x&y". A null field, or an array whose joined text is empty, yields null so toString
     * drops it. Any exception is sent to Sentry and also yields null.
     */
    private static String fieldToString(SearchFilter sf, Field f) {
        try {
            Object val = f.get(sf);
            if (val == null) return null;
            Iterable<Serializable> i1 = () -> Arrays.stream((Serializable[])val).iterator();
            String valAsString = StringUtils.join(i1, '&');
            if (valAsString.length() <= 0) return null;
            return String.format("%s=%s", f.getName(), valAsString);
        } catch (Exception ex) {
            Sentry.captureException(ex);
            return null;
        }
    }

    /**
     * Returns "" when hasAny is false. Otherwise it joins the non-null per-field parts with
     * commas, e.g. "appId=a&b,type=mail".
     */
    public String toString() {
        if (!hasAny()) return "";
        return StringUtils.join(
                Arrays.stream(_classFields)
                .map(x -> fieldToString(this, x))
                .filter(x -> x != null)
                .toArray(String[]::new), ',');
    }

    /**
     * True when at least one criterion array is non-null with length above zero.
     */
    public boolean hasAny() {
        return (appId != null && appId.length > 0) ||
               (type != null && type.length > 0) ||
               (linkId != null && linkId.length > 0) ||
               (hasAttachments != null && hasAttachments.length > 0) ||
               (isStarred != null && isStarred.length > 0) ||
               (label != null && label.length > 0) ||
               (sentTo != null && sentTo.length > 0) ||
               (sentFrom != null && sentFrom.length > 0) ||
               (createdBy != null && createdBy.length > 0) ||
               (modifiedBy != null && modifiedBy.length > 0) ||
               (assignedTo != null && assignedTo.length > 0) ||
               (fromTime != null && fromTime.length > 0) ||
               (untilTime != null && untilTime.length > 0) ||
               (shareddBy != null && shareddBy.length > 0) ||
               (sharedWith != null && sharedWith.length > 0) ||
               (_class != null && _class.length > 0) ||
               (rsvp != null && rsvp.length > 0) ||
               (eventTimeFrameStart != null && eventTimeFrameStart.length > 0) ||
               (eventTimeFrameEnd != null && eventTimeFrameEnd.length > 0) ||
               (status != null && status.length > 0);
    }

    /**
     * Makes a field-wise copy through Object.clone, so the arrays are shared: changing an element
     * shows in both filters, while reassigning a field affects only one. The null branch cannot be
     * reached, because the class implements Cloneable.
     */
    public SearchFilter sclone() {
        try {
            return (SearchFilter) this.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * A null or empty array gives null and a one-element array gives that element. Two or more
     * elements throw a RuntimeException whose message carries the given name.
     */
    private <T> T  getSingleElement(T[] values, String name) {
        if (values == null || values.length == 0) {
            return null;
        } else if (values.length == 1) {
            return values[0];
        } else {
            throw new RuntimeException(String.format("length of %s must equal to 0 or 1", name));
        }
    }

    /**
     * List criteria are passed by reference, so the result shares arrays with this filter. The six
     * single-valued criteria go through getSingleElement. For example, merging two filters that
     * each have one fromTime gives a two-element array, and this method then throws.
     */
    public DomainSearchFilter mapToDomain() {
        var res = new DomainSearchFilter();
        res.appId = appId;
        res.type = type;
        res.linkId = linkId;
        res.hasAttachments = getSingleElement(hasAttachments, "hasAttachment");
        res.isStarred = getSingleElement(isStarred, "isStarred");
        res.label = label;
        res.sentTo = sentTo;
        res.sentFrom = sentFrom;
        res.createdBy = createdBy;
        res.modifiedBy = modifiedBy;
        res.assignedTo = assignedTo;
        res.fromTime = getSingleElement(fromTime, "fromTime");
        res.untilTime = getSingleElement(untilTime, "untilTime");
        res.shareddBy = shareddBy;
        res.sharedWith = sharedWith;
        res._class = _class;
        res.eventTimeFrameStart = getSingleElement(eventTimeFrameStart, "eventTimeFrameStart");
        res.eventTimeFrameEnd = getSingleElement(eventTimeFrameEnd, "eventTimeFrameEnd");
        res.rsvp = rsvp;
        res.status = status;

        return res;
    }
}
