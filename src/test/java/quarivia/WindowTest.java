package quarivia;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.*;

import org.junit.After;
import org.junit.Test;

/**
 * The main window under a display (DISPLAY=:99): the program's main opens it, the test types into its fields
 * and presses its buttons as a user would. SIP user heidi on kamailio, sipp peers on 5811 and 5821.
 */
public class WindowTest extends PhoneTestBase {
    quarivia_2 phone;

    @After
    public void closeWindow() {
        if (phone != null) phone.destroy();
        for (Window w : Window.getWindows()) w.dispose();
        quarivia_2.commandline = "";
    }

    quarivia_2 openWindow(String... args) throws Exception {
        quarivia_2.main(args);
        phone = (quarivia_2) PhoneCore.instance.api;
        phone.label5.addPropertyChangeListener("text", e -> shown.add((String) e.getNewValue()));
        return phone;
    }

    static void click(JButton b) throws Exception { SwingUtilities.invokeAndWait(() -> b.doClick()); }

    static void type(javax.swing.text.JTextComponent f, String text) throws Exception { SwingUtilities.invokeAndWait(() -> f.setText(text)); }

    /** The texts the status line took, in order. */
    final List<String> shown = java.util.Collections.synchronizedList(new ArrayList<String>());

    /** Waits until the status line has shown the text since the last wait (a busy event thread may show the next at once). */
    void status(String text) throws Exception {
        for (long end = System.currentTimeMillis() + 8000; !shown.contains(text); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) fail("status line showed " + shown + ", not " + text);
        }
        synchronized (shown) { shown.subList(0, shown.indexOf(text) + 1).clear(); }
    }

    static List<Component> parts(Container c, List<Component> all) {
        for (Component x : c.getComponents()) { all.add(x); if (x instanceof Container) parts((Container) x, all); }
        return all;
    }

    static <T> T part(Container c, Class<T> type) {
        for (Component x : parts(c, new ArrayList<Component>())) if (type.isInstance(x)) return type.cast(x);
        return null;
    }

    /** Presses the button, fills the dialog it opens with fill, then presses OK. */
    static void dialog(JButton b, java.util.function.Consumer<JDialog> fill) throws Exception {
        final boolean[] done = { false };
        SwingUtilities.invokeLater(() -> { b.doClick(); done[0] = true; });
        JDialog d = null;
        for (int i = 0; i < 100 && d == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isVisible()) d = (JDialog) w;
        }
        assertNotNull(b.getText() + " opens no dialog", d);
        final JDialog dlg = d;
        SwingUtilities.invokeAndWait(() -> fill.accept(dlg));
        for (Component c : parts(d.getContentPane(), new ArrayList<Component>())) if (c instanceof JButton && "OK".equals(((JButton) c).getText())) click((JButton) c);
        while (!done[0]) Thread.sleep(20);
    }

    @Test(timeout = 60000)
    public void windowRegistersCallsAndAnswersThroughItsButtons() throws Exception {
        Process uas = startSipp("uas.out", "uas_echo.xml", 5811, "-key", "pt", "8", "-key", "map", "PCMA/8000", "-key", "dtmf", "101", "-key", "mport", "5813", "-mp", "5813", "-rtp_echo");
        openWindow("signalingport=5802");
        type(phone.field_server, "127.0.0.1");
        type(phone.field_username, "heidi");
        type(phone.field_password, "wrongpw");
        click(phone.jButton17);
        status("Register Failed: 401 Unauthorized");
        assertEquals(java.awt.Color.red, phone.label5.getForeground());
        // the Password button takes the right password and registers again
        dialog(phone.jButton18, d -> part(d.getContentPane(), JPasswordField.class).setText("heidipw"));
        status("Registered");
        assertNotEquals(java.awt.Color.red, phone.label5.getForeground());

        click(phone.button2);
        status("Destination is empty");
        click(phone.jButton1);
        click(phone.jButton2);
        click(phone.jButton3);
        type(phone.field_callto, phone.GetFieldCallto() + "@127.0.0.1:5811");
        click(phone.button2);
        status("Speaking 123");
        click(phone.button1);
        status("Call Finished 123");
        assertEquals(0, finish(uas, 5000));

        Process uac = startSipp("uac.out", "uac_call.xml", 5821, "-s", "heidi", "-d", "1000", "127.0.0.1:5802");
        status("Ringing uas");
        click(phone.button2);
        status("Speaking uas");
        assertEquals(0, finish(uac, 8000));
        status("Call Finished uas");
    }

    @Test(timeout = 30000)
    public void chatLogAndToolButtons() throws Exception {
        openWindow("signalingport=5803", "loglevel=5", "hasvolume=3", "volumeicons=2");
        // chat window: opened for the destination, what is typed is sent and shown, an incoming CHAT line shown
        type(phone.field_callto, "bob");
        click(phone.jButton13);
        LogFrame chat = phone.common.chatForm;
        assertTrue(chat.isVisible());
        JTextField input = part(chat.getContentPane(), JTextField.class);
        type(input, "hello bob");
        SwingUtilities.invokeAndWait(() -> input.postActionEvent());
        phone.common.sendEvent("CHAT,1,alice,hi heidi", 0);
        Thread.sleep(300);
        assertEquals("> hello bob\nalice: hi heidi\n", chat.textArea.getText());
        assertEquals("Chat alice", chat.getTitle());

        // the log window shows the lines logged while it is open; Config sets key=value lines
        click(phone.jButton16);
        dialog(phone.jButton25, d -> part(d.getContentPane(), JTextArea.class).setText("ringtimeout=77"));
        assertEquals("77", phone.API_GetParameter("ringtimeout"));
        Thread.sleep(300);
        assertTrue(phone.logframe.textArea.getText(), phone.logframe.textArea.getText().contains("EVENT,setting ringtimeout=77"));

        // Settings: the sound devices; Lookup: the destination's contact (the chat peer went into it); Speaker: volume to 0 and back out of a call
        dialog(phone.jButton19, d -> ((JComboBox<?>) part(d.getContentPane(), JComboBox.class)).setSelectedItem("default"));
        assertEquals("", phone.API_GetAudioDevice(0));
        click(phone.jButton23);
        status("alice not found");
        assertTrue(phone.jButton26.isVisible() && phone.jButton26.getIcon() != null && phone.jButton27.getIcon() != null);
        int volume = phone.jSlider4.getValue();
        click(phone.jButton26);
        assertEquals(0, phone.API_GetVolume(1));
        click(phone.jButton26);
        assertEquals(volume, phone.API_GetVolume(1));
    }
}
