package quarivia;

/**
 * Receives every notification of the phone. A Java program implements it and hands it to
 * StackController.setNotificationListener (API_SetNotificationListener); each notification line is
 * parsed into its SIPNotification subclass (see getNotificationType) and passed to onAll, on the
 * thread that made the notification.
 */
public interface SIPNotificationListener {
    void onAll(SIPNotification notification);
}
