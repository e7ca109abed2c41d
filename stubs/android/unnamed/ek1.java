// Stand-in for Firebase's RemoteMessage (obfuscated as ek1): a push message with an optional notification (title, body).
package unnamed;

import android.os.Bundle;

public class ek1 {
    private final Notification notification;

    public ek1(Bundle extras) {
        String title = extras == null ? null : extras.getString("title");
        String body = extras == null ? null : extras.getString("body");
        notification = title == null && body == null ? null : new Notification(title, body);
    }

    public Notification o() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String c() {
            return title;
        }

        public String a() {
            return body;
        }
    }
}
