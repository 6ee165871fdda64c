package quarivia;

public class SIPNotificationListener {
}
