/*
 * Carries the settings for playing one video: a URI plus tint components, a start position, an
 * aspect mode and several boolean flags, held in an immutable Parcelable. Callers fill a Builder,
 * whose fields start at defaults, and call build, which copies each field into a new instance. The
 * private constructor leaves no other way to make one except reading it back from a Parcel.
 * writeToParcel and the Parcel constructor must handle the fields in the same order and encodings,
 * since a Parcel holds no field names.
 */
package com.renratia.video;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class VideoPlayerProperties implements Parcelable {
    public final String movieUri;
    /**
     * Tint components default to 1 in the Builder; no range is enforced, so any float set there is
     * kept as given.
     */
    public final float blue, green, red, alpha;
    public final int startPos;
    /**
     * Each flag is false unless set on the Builder, and each travels through a Parcel as one byte.
     */
    public final boolean showCloseButton, isAbsolutePath, closeOnClick, showUi, closeOnFinish, removeIntroOverview;
    public final AspectRatio aspectRatio;

    @SuppressWarnings("WeakerAccess")
    public static class Builder {
        private boolean isAbsolutePath = false, showCloseButton = false, showUi = false, closeOnClick = false, closeOnFinish = false, removeIntroOverview = false;
        private int startPos = 0;
        private float blue = 1, green = 1, red = 1, alpha = 1;
        /**
         * The only value fixed at construction; it is passed through as given, including null.
         */
        private final String movieUri;
        private AspectRatio aspectRatio = AspectRatio.ASPECT_FIT;

        public Builder(final String movieURI) {
            this.movieUri = movieURI;
        }

        public Builder red(final float val) {
            red = val;
            return this;
        }

        public Builder green(final float val) {
            green = val;
            return this;
        }

        public Builder blue(final float val) {
            blue = val;
            return this;
        }

        public Builder alpha(final float val) {
            alpha = val;
            return this;
        }

        public Builder startPos(final int val) {
            startPos = val;
            return this;
        }

        public Builder showUi(final boolean val) {
            showUi = val;
            return this;
        }

        public Builder showCloseButton(final boolean val) {
            showCloseButton = val;
            return this;
        }

        public Builder isAbsolutePath(final boolean val) {
            isAbsolutePath = val;
            return this;
        }

        /**
         * Takes the integer code, not an enum constant, and maps it through AspectRatio.from, so 2
         * gives ASPECT_FILL.
         */
        public Builder aspectFit(final int val) {
            aspectRatio = AspectRatio.from(val);
            return this;
        }

        public Builder closeOnClick(final boolean val) {
            closeOnClick = val;
            return this;
        }

        public Builder closeOnFinish(final boolean val) {
            closeOnFinish = val;
            return this;
        }

        public Builder removeIntroOverview(final boolean val) {
            removeIntroOverview = val;
            return this;
        }

        public VideoPlayerProperties build() {
            return new VideoPlayerProperties(this);
        }
    }

    public enum AspectRatio {
        /**
         * The number in each constant is the code written to a Parcel and accepted by from, so
         * these codes, not the declaration order, must stay stable.
         */
        ASPECT_FIT(1), ASPECT_FILL(2), FILL(3);

        private final int value;

        AspectRatio(final int aspectRatio) {
            value = aspectRatio;
        }

        private int getValue() {
            return value;
        }

        /**
         * Scans all constants for a matching code, so a code that matches none, such as 0 or 7,
         * yields ASPECT_FIT.
         */
        public static AspectRatio from(final int val) {
            for (final AspectRatio ratio : values()) if (ratio.getValue() == val) return ratio;
            return ASPECT_FIT; // default
        }
    }

    /**
     * Copies the Builder's current values, so later changes to that Builder don't reach this
     * instance.
     */
    private VideoPlayerProperties(final Builder builder) {
        movieUri = builder.movieUri;
        startPos = builder.startPos;
        blue = builder.blue;
        green = builder.green;
        red = builder.red;
        alpha = builder.alpha;
        aspectRatio = builder.aspectRatio;
        isAbsolutePath = builder.isAbsolutePath;
        showCloseButton = builder.showCloseButton;
        showUi = builder.showUi;
        closeOnClick = builder.closeOnClick;
        closeOnFinish = builder.closeOnFinish;
        removeIntroOverview = builder.removeIntroOverview;
    }

    @Override
    public int describeContents() {
        // Zero declares that the flattened form contains no file descriptors or other special
        // objects.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order here is the read order in the Parcel constructor. Adding, removing or
        // reordering a field means changing both together, or every later value is read into the
        // wrong field.
        dest.writeString(movieUri);
        dest.writeInt(startPos);
        dest.writeFloat(red); // reverse order elsewhere
        dest.writeFloat(green);
        dest.writeFloat(blue);
        dest.writeFloat(alpha);
        // The enum goes out as its numeric code and is read back through AspectRatio.from.
        dest.writeInt(aspectRatio.getValue());
        // Booleans are stored as 1 or 0 bytes and read back as true for any nonzero byte.
        dest.writeByte((byte) (isAbsolutePath ? 1 : 0));
        dest.writeByte((byte) (showCloseButton ? 1 : 0));
        dest.writeByte((byte) (closeOnClick ? 1 : 0));
        dest.writeByte((byte) (showUi ? 1 : 0));
        dest.writeByte((byte) (closeOnFinish ? 1 : 0));
        dest.writeByte((byte) (removeIntroOverview ? 1 : 0));
    }

    /**
     * Rebuilds instances when the platform unparcels them, through the Parcel constructor.
     */
    public static final Creator<VideoPlayerProperties> CREATOR = new Creator<VideoPlayerProperties>() {
        @Override
        public VideoPlayerProperties createFromParcel(final Parcel source) {
            return new VideoPlayerProperties(source);
        }

        @Override
        public VideoPlayerProperties[] newArray(final int size) {
            return new VideoPlayerProperties[size];
        }
    };

    /**
     * Reads the fields in the order writeToParcel wrote them, so the Parcel must be positioned at
     * the start of this object's data.
     */
    protected VideoPlayerProperties(final Parcel in) {
        movieUri = in.readString();
        startPos = in.readInt();
        red = in.readFloat();
        green = in.readFloat();
        blue = in.readFloat();
        alpha = in.readFloat();
        aspectRatio = AspectRatio.from(in.readInt());
        isAbsolutePath = in.readByte() != 0;
        showCloseButton = in.readByte() != 0;
        closeOnClick = in.readByte() != 0;
        showUi = in.readByte() != 0;
        closeOnFinish = in.readByte() != 0;
        removeIntroOverview = in.readByte() != 0;
    }

    @Override
    public String toString() {
        // Lists every field for logging; the aspect mode prints as its constant name under the key
        // aspectFit.
        return "VideoPlayerProperties{" +
                "movieUri='" + movieUri + '\'' +
                ", startPos=" + startPos +
                ", red=" + red +
                ", green=" + green +
                ", blue=" + blue +
                ", alpha=" + alpha +
                ", aspectFit=" + aspectRatio +
                ", isAbsolutePath=" + isAbsolutePath +
                ", showCloseButton=" + showCloseButton +
                ", closeOnClick=" + closeOnClick +
                ", showUi=" + showUi +
                ", closeOnFinish=" + closeOnFinish +
                ", removeIntroOverview=" + removeIntroOverview +
                '}';
    }
}
