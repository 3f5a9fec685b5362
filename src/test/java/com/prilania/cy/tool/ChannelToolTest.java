/*
 * Runs the whole tool from main and checks its output with the external aapt and jarsigner
 * commands, so both must be on the path. Each run uses the same key store and channel list and
 * gets its output folder from JUnit's temporary folder. A shared check then opens each produced
 * apk and compares its manifest meta-data against the expected channels. The reader of the channel
 * list and the error messages of wrong arguments are tested as well.
 */
package com.prilania.cy.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tool on the sample apk and reads each output apk with aapt and jarsigner.
 */
public class ChannelToolTest {
    /**
     * A path relative to the working directory, so the tests must run from the project root.
     */
    private static final String RES = "src/test/resources/";
    /** The channels of the sample list, as its rules read it. */
    private static final Map<String, String> CHANNELS = new HashMap<String, String>();

    static {
        // The values expected from the sample list, including one in Chinese to test non-ASCII
        // values.
        CHANNELS.put("xiaomi", "market_mi");
        CHANNELS.put("huawei", "market_huawei");
        CHANNELS.put("tencent", "应用宝");
    }

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void binaryModeWritesEachChannelValue() throws Throwable {
        File out = mFolder.newFolder();
        ChannelTool.main(arguments(RES + "demo.apk", "-o", out.getPath()));
        // demo_key is the value of the meta-data the tool is not meant to touch.
        assertChannels(out, "UMENG_CHANNEL", "demo_key");
    }

    @Test
    public void packageModeWritesEachChannelValue() throws Throwable {
        File out = mFolder.newFolder();
        ChannelTool.main(arguments(RES + "demo.apk", "-o", out.getPath(), "-m", "package"));
        assertChannels(out, "UMENG_CHANNEL", "demo_key");
    }

    @Test
    public void customNameGoesToDefaultOutDir() throws Throwable {
        File apk = new File(mFolder.getRoot(), "demo.apk");
        Files.copy(new File(RES + "demo.apk").toPath(), apk.toPath());
        ChannelTool.main(arguments(apk.getPath(), "-c", "UMENG_APPKEY"));
        // The apk is copied into the temporary root so that the folder the tool makes next to it,
        // demo plus digits, is found and removed with that root.
        File[] outDirs = mFolder.getRoot().listFiles((dir, name) -> name.matches("demo-\\d+"));
        assertEquals(1, outDirs.length);
        // With -c the channel goes into UMENG_APPKEY, and the untouched meta-data must still read
        // default.
        assertChannels(outDirs[0], "UMENG_APPKEY", "default");
    }

    /** The sample list has a comment, a blank line, two spaces, a repeated key, a Chinese value. */
    @Test
    public void channelListRules() throws Exception {
        assertEquals(CHANNELS, new ChannelListReader().read(RES + "channels.txt"));
    }

    @Test
    public void mistakesAreReported() throws Throwable {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // stderr is captured as UTF-8 and restored in finally, so a failing assertion does not
        // leave it redirected.
        System.setErr(new PrintStream(captured, true, "UTF-8"));
        String out = mFolder.getRoot().getPath();
        try {
            // These arguments have no -f, which should give the apk message below.
            assertFails("-l", "list.txt", "-k", "ks", "-p", "pass", "-a", "alias");
            assertFails("-x");
            assertFails(arguments("missing.apk", "-o", out));
            assertFails(arguments(RES + "demo.apk", "-o", out, "-m", "FOO"));
        } finally {
            System.setErr(err);
        }
        String messages = captured.toString("UTF-8");
        // All four runs write into one buffer, so each message is searched for anywhere in it.
        for (String message : new String[] {"Please specify the apk file !", "Unrecognized option: -x",
                "Input file (missing.apk) was not found or was not readable.", "invalid mode !"}) {
            assertTrue(messages, messages.contains(message));
        }
        // A failed run must also leave no temp folder in the working directory.
        assertFalse(new File("temp").exists());
    }

    private static void assertFails(String... args) {
        try {
            // Any Throwable from main counts as the expected failure; fail is outside the try, so
            // its AssertionError is not caught.
            ChannelTool.main(args);
        } catch (Throwable expected) {
            return;
        }
        fail("no error for " + Arrays.toString(args));
    }

    private static String[] arguments(String apk, String... more) {
        String[] base = {"-f", apk, "-l", RES + "channels.txt", "-k", RES + "demo.keystore",
                "-p", "android", "-a", "demo"};
        // copyOf pads with nulls, which the next line overwrites with the extra arguments placed
        // after the base ones.
        String[] all = Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return all;
    }

    /**
     * Each channel has its signed apk, whose meta-data named name carries the channel's value and
     * no other channel's, while the other meta-data keeps otherValue; ./temp is gone.
     */
    private static void assertChannels(File out, String name, String otherValue) throws Exception {
        // The output folder must hold exactly one entry per channel and nothing more.
        assertEquals(CHANNELS.size(), out.list().length);
        for (Map.Entry<String, String> channel : CHANNELS.entrySet()) {
            String apk = new File(out, "app-" + channel.getKey() + "-release.apk").getPath();
            assertTrue(run("jarsigner", "-verify", apk).contains("jar verified"));
            String tree = run("aapt", "dump", "xmltree", apk, "AndroidManifest.xml");
            // The raw line of the meta-data name must be followed, after whitespace only, by the
            // value line carrying this channel's value.
            Pattern value = Pattern.compile(Pattern.quote("(Raw: \"" + name + "\")") + "\\s+"
                    + Pattern.quote("A: android:value(0x01010024)=\"" + channel.getValue() + "\""));
            assertTrue(tree, value.matcher(tree).find());
            assertTrue(tree, tree.contains("=\"" + otherValue + "\" (Raw: \"" + otherValue + "\")"));
            String strings = run("aapt", "dump", "xmlstrings", apk, "AndroidManifest.xml");
            for (String each : CHANNELS.values()) {
                // A value shows up in the pool only for this apk's own channel, so a value from an
                // earlier run must not remain.
                assertEquals(strings, each.equals(channel.getValue()), strings.contains(each));
            }
        }
        assertFalse(new File("temp").exists());
    }

    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The \A delimiter makes the whole output a single token; output that is empty makes next
        // throw.
        String output = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // A non-zero exit fails the test, with the command's output as the message.
        assertEquals(output, 0, process.waitFor());
        return output;
    }
}
