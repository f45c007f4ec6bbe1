package com.torsavia.cast.xcast.intent;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simple Helper to abstract some pretty ugly checks on the Intent before handing off to anyone that needs to parse
 * it. Really only handles SEND/VIEW actions since that's really all we're concerned with for this.
 */
public class IntentParser {

    private Intent intent;

    public IntentParser(Intent intent) {
        this.intent = intent;
    }

    /**
     * Check the intent for an appropriate Uri & MIME Type to play. If nothing is found, null is returned.
     */
    public Results resolve() {
        // A null intent or action yields null, the same as an action other than SEND or VIEW.
        if (intent == null || intent.getAction() == null)
            return null;

        String action = intent.getAction();
        if (action.equals(Intent.ACTION_SEND)) {
            return parseSendIntent();
        } else if (action.equals(Intent.ACTION_VIEW)) {
            return parseViewIntent();
        }

        return null;
    }

    /*
     * SEND intents...
     */
    private Results parseSendIntent() {
        String type = intent.getType();
        // A null type also takes the ClipData path, and any text/ type reads EXTRA_TEXT instead.
        if (type == null || !type.startsWith("text/")) {
            // Only bother looking at ClipData if we're not dealing with a plain text stream.
            ClipData clip = intent.getClipData();
            if (clip != null) {
                int count = clip.getItemCount();
                // Only the first non-null item is used. Its Uri may itself be null, and the MIME
                // type is the intent's type, which may also be null.
                for (int i = 0; i < count; i++) {
                    ClipData.Item item = clip.getItemAt(i);
                    if (item != null) {
                        return new Results(item.getUri(), type);
                    }
                }
            }

        } else {
            // Plain text shares carry the link in EXTRA_TEXT.
            if (type.startsWith("text/") && intent.hasExtra(Intent.EXTRA_TEXT)) {
                // The first "scheme://..." word of the shared text is the Uri (the whole text
                // when it has none), and the text type is kept as the MIME type.
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                Matcher link = Pattern.compile("\\S+://\\S+").matcher(text);
                return new Results(Uri.parse(link.find() ? link.group() : text), type);
            }
        }

        return null;
    }

    /*
     * VIEW intents...
     */
    private Results parseViewIntent() {
        // VIEW always yields a Results, even when the data or type is null, so callers must check
        // getUri().
        return new Results(intent.getData(), intent.getType());
    }

    public Parcelable getParcelableExtra(String name) {
        // Returns null when there is no intent or the extra is absent.
        if (intent != null && intent.hasExtra(name)) {
            return intent.getParcelableExtra(name);
        }

        return null;
    }

    /*
     * Simple Wrapper for our results.
     */
    public static class Results implements Parcelable {
        private Uri uri;
        private String mimeType;

        public Results() { }

        public Results(Uri uri, String mimeType) {
            this.uri = uri;
            this.mimeType = mimeType;
        }

        public Uri getUri() {
            return uri;
        }

        public String getMimeType() {
            return mimeType;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeParcelable(this.uri, i);
            parcel.writeString(this.mimeType);
        }

        protected Results(Parcel parcel) {
            this.uri = parcel.readParcelable(Uri.class.getClassLoader());
            this.mimeType = parcel.readString();
        }

        public static final Creator<Results> CREATOR = new Creator<Results>() {
            @Override
            public Results createFromParcel(Parcel parcel) {
                return new Results(parcel);
            }

            @Override
            public Results[] newArray(int i) {
                return new Results[i];
            }
        };
    }
}
