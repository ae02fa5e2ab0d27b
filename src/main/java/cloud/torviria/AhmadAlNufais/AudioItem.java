/*
 * Holds the data for one track: public fields, a Builder that copies the same fields, and
 * Parcelable support so items can go in intents and bundles. The type checks classify a track by
 * its TrackType and, for local and remote files, by the URI's prefix. equals and hashCode use
 * every field, while matches compares only the URI, so two versions of one track match without
 * being equal.
 */
package cloud.torviria.AhmadAlNufais;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist. It travels in intents and saved state as a Parcelable.
 */
public class AudioItem implements Parcelable {
    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    // The date as the feed wrote it; DateParser reads it for display
    public String pubDate;
    // Length in seconds, 0 when unknown
    public int duration;
    /**
     * Can be null, as in empty(); the type checks below then treat the item as no kind of media.
     */
    public TrackType type;

    /**
     * The kinds of track. The names are the values of the track types resource array.
     */
    public enum TrackType {
        REMOTE_FILE, LIVE_STREAM, ASSET, LOCAL_FILE, RSS_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Collects the fields of an item before it is made.
     */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public String album;
        public String artist;
        public String pubDate;
        public int duration;
        public TrackType type;

        /**
         * Each call makes a new item, so one Builder can produce several, and later changes to the
         * Builder leave items already built untouched.
         */
        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.album = album;
            item.artist = artist;
            item.pubDate = pubDate;
            item.duration = duration;
            item.type = type;
            return item;
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            // Fields must be read in the order writeToParcel writes them; changing one side alone
            // misreads every field after the change.
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.pubDate = in.readString();
            item.duration = in.readInt();
            String type = in.readString();
            // The type travels as its name, and null stays null; an unknown name makes valueOf
            // throw.
            item.type = type != null ? TrackType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Returns an item with no fields set, used where no track is current.
     */
    public static AudioItem empty() {
        // All fields are null and duration is 0, so isMedia, isLiveStream and matches all return
        // false for it.
        return new AudioItem();
    }

    /**
     * Returns true when both are null or equal.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return EqualityUtil.equal(a, b);
    }

    public boolean isRemote() {
        // Only the scheme is checked, so an item typed REMOTE_FILE whose URI has another scheme is
        // not counted as remote.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isLocalFile() {
        return type == TrackType.LOCAL_FILE || (uri != null && (uri.startsWith("file://") || uri.startsWith("/")));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Returns true for a playable file (remote, asset or local), as opposed to a stream or a feed.
     */
    public boolean isMedia() {
        return type == TrackType.REMOTE_FILE || type == TrackType.ASSET || type == TrackType.LOCAL_FILE;
    }

    public boolean isLiveStream() {
        return type != null && type.isLiveStream();
    }

    /**
     * Returns true when the other item has the same uri. An item without a uri matches nothing.
     */
    public boolean matches(AudioItem other) {
        // Only the URI counts, so two items that differ in title or duration still match.
        return other != null && uri != null && uri.equals(other.uri);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualityUtil.equal(uri, other.uri) && EqualityUtil.equal(title, other.title)
                && EqualityUtil.equal(description, other.description) && EqualityUtil.equal(album, other.album)
                && EqualityUtil.equal(artist, other.artist) && EqualityUtil.equal(pubDate, other.pubDate)
                && duration == other.duration && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, with duration boxed, so equal items always
        // hash alike.
        return Arrays.hashCode(new Object[] { uri, title, description, album, artist, pubDate, duration, type });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(pubDate);
        out.writeInt(duration);
        // Writes the enum name so that createFromParcel can map it back with valueOf.
        out.writeString(type != null ? type.name() : null);
    }
}
