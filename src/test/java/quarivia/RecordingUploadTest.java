package quarivia;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/**
 * Recording files (job 11): the recordings in the recording folder listed, uploaded by FtpUploader to the FTP
 * server that .ci/hosts starts (127.0.0.1:2121, files in /tmp/quarivia-ftp) and deleted, through StackController.
 * Recording itself is licensed and refused in the demo state; the upload of the files is not.
 */
public class RecordingUploadTest extends PhoneTestBase {
    static final String FTP = "ftp://quarivia:quariviapw@127.0.0.1:";

    /** Starts the phone (no registration) with its recording folder in tmp and a recording of 100 kB there. */
    File startWithRecording(int sipPort, String... settings) throws Exception {
        startStack(sipPort, settings);
        byte[] data = new byte[100000];
        new Random().nextBytes(data);
        File rec = new File(tmp, "rec_" + System.nanoTime() + "_1.wav");
        Files.write(rec.toPath(), data);
        return rec;
    }

    /** Waits until the uploaded copy is the same as the local file. */
    static void assertArrives(File local, File remote) throws Exception {
        byte[] want = Files.readAllBytes(local.toPath());
        long end = System.currentTimeMillis() + 5000;
        while (!(remote.exists() && Arrays.equals(want, Files.readAllBytes(remote.toPath())))) {
            assertTrue("upload not the same as " + local, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    @Test(timeout = 30000)
    public void recordingsInTheFolderAreUploadedAndDeleted() throws Exception {
        File rec = startWithRecording(5400, "voicerecftp_addr", FTP + "2121/FILENAME");
        File other = new File(tmp, "notes.txt");
        Files.write(other.toPath(), new byte[] { 1 });
        assertTrue(sc.uploadRecFiles());
        assertTrue(await("VREC", 15000).contains("uploaded 100000 bytes"));
        assertArrives(rec, new File("/tmp/quarivia-ftp", rec.getName()));
        new File("/tmp/quarivia-ftp", rec.getName()).delete();
        assertTrue(sc.deleteRecFiles());
        assertFalse(rec.exists());
        assertTrue("not a recording", other.exists());
        assertFalse("nothing left to upload", sc.uploadRecFiles());
    }

    @Test(timeout = 30000)
    public void aRecordingEndingWithItsCallIsUploadedAndTheRefusalNamesTheLicence() throws Exception {
        quarivia_2 phone = startStack(6124, "voicerecftp_addr", FTP + "2121/FILENAME");
        startSipp("sipp.out", "uas_echo.xml", 6140, "-key", "pt", "0", "-key", "map", "PCMU/8000", "-key", "dtmf", "101", "-key", "mport", "6142", "-mp", "6142", "-rtp_echo");
        Thread.sleep(300);
        assertTrue(phone.API_Call(-1, "sip:echo@127.0.0.1:6140"));
        await("STATUS,1,Speaking", 5000);
        for (long end = System.currentTimeMillis() + 3000; phone.mediaOf(-1) == null; Thread.sleep(20)) assertTrue("media started", System.currentTimeMillis() < end);
        assertFalse(phone.API_VoiceRecord(1, 1, "", -1));
        assertTrue(log().contains("WARNING,voice record needs a licence"));
        // behind the gate: the call's media records as API_VoiceRecord does after the licence check
        File rec = new File(tmp, "rec_" + System.nanoTime() + "_1.wav");
        assertTrue(phone.mediaOf(-1).startRecording(rec.getPath()));
        Thread.sleep(1000);
        assertTrue(phone.API_Hangup());
        assertTrue(await("VREC", 15000).contains("uploaded"));
        assertArrives(rec, new File("/tmp/quarivia-ftp", rec.getName()));
        new File("/tmp/quarivia-ftp", rec.getName()).delete();
    }

    @Test(timeout = 30000)
    public void theShortNameTokenAndTheCounterAreFilledIn() throws Exception {
        quarivia_2 phone = startStack(5402, "voicerecftp_addr", FTP + "2121/THEFILE");
        File memo = new File(tmp, "memoCOUNTER.wav");
        Files.write(memo.toPath(), new byte[] { 1, 2, 3 });
        assertTrue(phone.API_RecFiles_UploadEx(memo.getPath(), ""));
        String note = await("VREC", 15000);
        File uploaded = new File("/tmp/quarivia-ftp", "memo" + PhoneCore.uploadCounter + ".wav");
        assertTrue(note, note.contains(":2121/" + uploaded.getName() + ";type=i,uploaded 3 bytes"));
        assertArrives(memo, uploaded);
        uploaded.delete();
    }

    @Test(timeout = 30000)
    public void failedUploadIsReportedAndRetried() throws Exception {
        // the FTP server on 2122 starts only after the first attempt failed
        File rec = startWithRecording(5401, "voicerecftp_addr", FTP + "2122/FILENAME", "uploadretry", "3");
        assertTrue(sc.uploadRecFiles());
        assertTrue(await("VREC", 15000).contains(",4,2,"));
        File dir = new File(tmp, "ftp");
        assertTrue(dir.mkdir());
        start(tmp, "ftp.out", "/usr/bin/python3", "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", "2122", "-w", "-d", dir.getPath(), "-u", "quarivia", "-P", "quariviapw");
        assertTrue(await("VREC", 15000).contains("uploaded 100000 bytes"));
        assertArrives(rec, new File(dir, rec.getName()));
    }
}
