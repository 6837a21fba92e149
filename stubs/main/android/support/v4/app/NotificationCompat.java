package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for the support-library NotificationCompat: the builder hands on to the platform
 * {@link Notification.Builder}.
 */
public class NotificationCompat {

    /** Builds a platform {@link Notification}. */
    public static class Builder {
        private final Notification.Builder mBuilder;

        @SuppressWarnings("deprecation")
        public Builder(Context context) {
            mBuilder = new Notification.Builder(context);
        }

        /** The notification goes to this channel, which Android 8 and later need to show it. */
        public Builder(Context context, String channelId) {
            mBuilder = new Notification.Builder(context, channelId);
        }

        public Builder setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
            return this;
        }

        public Builder setColor(int argb) {
            mBuilder.setColor(argb);
            return this;
        }

        /** A null style clears any style set before. */
        public Builder setStyle(Style style) {
            mBuilder.setStyle(style == null ? null : style.toPlatformStyle());
            return this;
        }

        public Notification build() {
            return mBuilder.build();
        }
    }

    /** Base of the notification styles. */
    public abstract static class Style {
        abstract Notification.Style toPlatformStyle();
    }

    /** Large-format text style; hands on to {@link Notification.BigTextStyle}. */
    public static class BigTextStyle extends Style {
        private CharSequence mBigText;

        public BigTextStyle() {
        }

        public BigTextStyle bigText(CharSequence cs) {
            mBigText = cs;
            return this;
        }

        @Override
        Notification.Style toPlatformStyle() {
            return new Notification.BigTextStyle().bigText(mBigText);
        }
    }
}
