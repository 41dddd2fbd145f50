package eu.welvavio.gradle.plugin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.net.http.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Pattern;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class OpenSTFPluginTest {
    @TempDir
    File dir;
    Process stf;
    int port;

    @BeforeEach
    void startStf() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        stf = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/stf/StfStandIn.java",
                "" + port, "token", "dev-a", "dev-b").start();
        new Scanner(stf.getInputStream()).nextLine();
    }

    @AfterEach
    void stopStf() throws Exception {
        stf.destroyForcibly().waitFor();
        // With no address, adb disconnect drops all connections, including any the test left
        // behind.
        adb("disconnect");
    }

    void run(String task, String token) {
        GradleHost.run(ProjectBuilder.builder().withProjectDir(dir).build(), task, "-PSTF_ACCESS_TOKEN=" + token,
                "-PSTF_REMOTE_SCHEME=http", "-PSTF_REMOTE_HOST_PORT=127.0.0.1:" + port);
    }

    static String adb(String command) throws IOException {
        return new String(new ProcessBuilder("adb", command).start().getInputStream().readAllBytes());
    }

    /** The remote connect URL (or null) of each device that STF has in use. */
    List<String> inUse() throws Exception {
        String devices = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port
                + "/api/v1/devices")).header("Authorization", "Bearer token").build(), HttpResponse.BodyHandlers.ofString()).body();
        return Pattern.compile("\"using\":true,\"remoteConnect\":\\w+,\"remoteConnectUrl\":\"?([^\",}]+)").matcher(devices)
                .results().map(using -> using.group(1)).toList();
    }

    @Test
    void connectFirstRemoteOpenSTFTakesEachFreeDeviceInTurn() throws Exception {
        run("connectFirstRemoteOpenSTF", "token");
        assertTrue(adb("devices").contains(inUse().get(0) + "\tdevice"));

        run("connectFirstRemoteOpenSTF", "token");
        // The second run skips the device already in use and takes the other of the two serials,
        // so a third run finds none.
        assertEquals(2, inUse().size());
        assertFalse(inUse().contains("null"));
        assertEquals("couldn't find a device",
                assertThrows(IllegalStateException.class, () -> run("connectFirstRemoteOpenSTF", "token")).getMessage());
    }

    @Test
    void disconnectRemotesDisconnectsAndRevokes() throws Exception {
        run("connectFirstRemoteOpenSTF", "token");
        String url = inUse().get(0);

        run("disconnectRemotes", "token");
        assertFalse(adb("devices").contains(url));
        assertEquals(List.of(), inUse());
    }

    @Test
    void sessionDeviceIsStoredThenDisconnected() throws Exception {
        run("createSessionDevice", "token");
        String url = inUse().get(0);
        Path session = dir.toPath().resolve("session.properties");
        // The file holds just that one line, with no trailing newline.
        assertEquals("REMOTE_DEVICE=" + url, Files.readString(session));
        assertTrue(adb("devices").contains(url + "\tdevice"));

        run("disconnectFromSessionDevice", "token");
        assertFalse(adb("devices").contains(url));
        assertEquals(List.of(), inUse());

        Files.writeString(session, "REMOTE_DEVICE=127.0.0.1:1");
        assertEquals("couldn't find the device 127.0.0.1:1",
                assertThrows(IllegalStateException.class, () -> run("disconnectFromSessionDevice", "token")).getMessage());
    }

    @Test
    void tasksFailWithoutPropertiesOrWithAWrongToken() {
        assertTrue(assertThrows(IllegalStateException.class, () -> GradleHost.run(
                ProjectBuilder.builder().withProjectDir(dir).build(), "disconnectRemotes")).getMessage().startsWith("check your"));
        assertTrue(assertThrows(IllegalStateException.class, () -> run("createSessionDevice", "wrong"))
                .getMessage().endsWith("401 Bad access token"));
    }
}
