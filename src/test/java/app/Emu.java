/*
 * Lets every test share one MainMidlet: midlet builds two random PNG images, starts the AppServer
 * on them, writes a descriptor with its host and port and boots the emulator, then wraps the
 * emulator so platformRequest answers from answer and records request. Tests poll state with await
 * and read what the server got through server.next.
 */
package app;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import stubs.AppServer;

import static org.junit.Assert.assertTrue;

/**
 * MicroEmulator started headless once for all tests, running MainMidlet from a descriptor that
 * points it at an AppServer serving two images under remote ids; platform requests are answered
 * by the test.
 */
final class Emu implements MicroEmulator
{
    static AppServer server;
    static File images[];
    /**
     * Set once by midlet and read by the tests.
     */
    static MainMidlet midlet;
    /** The answer to platform requests: a Boolean, or an exception to throw. */
    static Object answer = Boolean.TRUE;
    /**
     * The last URL passed to platformRequest.
     */
    static String request;
    private final MicroEmulator host;

    private Emu(MicroEmulator host)
    {
        this.host = host;
    }

    static synchronized MainMidlet midlet() throws Exception
    {
        // The first caller boots everything; later callers get the same MIDlet and server, as the
        // method is synchronized.
        if(midlet == null)
        {
            images = new File[] { image(100, 100), image(20, 10) };
            server = new AppServer(0, Arrays.asList(images), true);
            new Thread(server).start();
            File jad = File.createTempFile("app", ".jad");
            try(FileWriter w = new FileWriter(jad))
            {
                w.write("MIDlet-1: App, , app.MainMidlet\nMIDlet-Name: App\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0\n"
                    + "App-Server-Host: 127.0.0.1\nApp-Server-Port: " + server.port() + "\n");
            }
            // Outside MicroEmulator's class loader the runtime class finds no suite resources.
            MainMidlet.resourceClass = MainMidlet.class;
            Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "app.MainMidlet" });
            // Replaces the bridge's emulator with a wrapper that delegates everything but
            // platformRequest to the one Headless installed.
            MIDletBridge.setMicroEmulator(new Emu(MIDletBridge.getMicroEmulator()));
            midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    static File image(int w, int h) throws Exception
    {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Seeded with the width, so each size always gets the same pixels; random pixels compress
        // poorly, which keeps the 100x100 PNG over 28000 bytes.
        Random r = new Random(w);
        for(int y = 0; y < h; y++)
            for(int x = 0; x < w; x++)
                b.setRGB(x, y, r.nextInt());
        File f = File.createTempFile("entry", ".png");
        ImageIO.write(b, "png", f);
        return f;
    }

    static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Up to 200 polls 50 ms apart, about ten seconds, then one last check so a condition that
        // never holds fails the test.
        for(int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    public boolean platformRequest(String url)
    {
        request = url;
        // An exception answer is thrown from platformRequest as it is, even a checked one.
        if(answer instanceof Exception)
            Emu.<RuntimeException>raise((Exception) answer);
        return ((Boolean) answer).booleanValue();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Exception> void raise(Exception e) throws T
    {
        // The cast to T is erased, so a checked exception leaves without being declared.
        throw (T) e;
    }

    /**
     * The remaining methods delegate to the wrapped emulator.
     */
    public RecordStoreManager getRecordStoreManager() { return host.getRecordStoreManager(); }
    public Launcher getLauncher() { return host.getLauncher(); }
    public String getAppProperty(String name) { return host.getAppProperty(name); }
    public InputStream getResourceAsStream(String name) { return host.getResourceAsStream(name); }
    public void notifyDestroyed(MIDletContext c) { host.notifyDestroyed(c); }
    public void destroyMIDletContext(MIDletContext c) { host.destroyMIDletContext(c); }
    public int checkPermission(String permission) { return host.checkPermission(permission); }
}
