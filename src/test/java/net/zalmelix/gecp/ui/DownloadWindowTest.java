/*
 * Runs DownloadWindow.download against an XModem and YModem sender written in this class, which
 * plays the BBS over a loopback socket reached through Network. Each test gets a new server socket
 * and Network connection, while all tests share one screen whose key buffer holds the answers to
 * the prompts. The answers are typed before the transfer starts and again after it ends. download
 * runs on another thread, so the test can trade protocol bytes with it one at a time. Files are
 * looked for in the gecp folder under the user's home, and one case imports a Starmap into the map
 * database.
 */
package net.zalmelix.gecp.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.zalmelix.gecp.GECP;
import net.zalmelix.gecp.LoopbackBbs;
import net.zalmelix.gecp.Network;
import net.zalmelix.gecp.Starmaps;
import net.zalmelix.gecp.db.config.BBSTable;
import net.zalmelix.gecp.db.config.ConfigDB;
import net.zalmelix.gecp.db.map.MapDB;
import net.zalmelix.gecp.db.map.PlanetTable;
import net.zalmelix.gecp.db.map.SectorTable;
import net.zalmelix.gecp.obj.Location;
import net.zalmelix.ui.screen.JScreen;
import net.zalmelix.ui.screen.mode.IBMScreenMode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Downloads from a sender written here, behind a telnet server on loopback, through Network, with
 * the answers typed on the screen's keyboard.
 */
class DownloadWindowTest {

    /**
     * Protocol control bytes exchanged between the sender here and the receiver.
     */
    private static final int SOH = 1, STX = 2, EOT = 4, ACK = 6, NAK = 0x15, CAN = 0x18;
    /**
     * Received files are looked for here by bare name; the YModem header's dir/ym-batch.bin lands
     * as ym-batch.bin.
     */
    private static final Path FOLDER = Paths.get(System.getProperty("user.home"), "gecp");

    private static JScreen screen;
    private ServerSocket server;
    private Network network;
    private Socket bbs;
    private InputStream in;
    private OutputStream out;

    @BeforeAll
    static void open() {
        screen = JScreen.createJScreenWindow("test", IBMScreenMode.VGA_80x60, "DownloadWindowTest");
        // Typed keys are kept for download to read only while the buffer is enabled.
        screen.keyboard.enableKeyBuffer(true);
    }

    @AfterAll
    static void close() {
        screen.close();
    }

    @BeforeEach
    void connect() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        network = new Network();
        network.open("127.0.0.1", server.getLocalPort());
        bbs = server.accept();
        // A stalled receiver then makes a read throw after 20 s instead of hanging the test.
        bbs.setSoTimeout(20_000);
        in = bbs.getInputStream();
        out = bbs.getOutputStream();
    }

    @AfterEach
    void disconnect() throws IOException {
        // GECP.bbs is static and set by the Starmap case, so it is cleared before the next test
        // runs.
        GECP.bbs = null;
        network.close();
        bbs.close();
        server.close();
    }

    @Test
    void xmodemChecksumFileArrivesWithTheSameBytes() throws Exception {
        // 300 bytes go as blocks of 128, 128 and 44, the last padded with 0x1A; because data ends
        // in E, the file compares equal only if the receiver drops that padding.
        byte[] file = data(300);
        // X and a file name answer the prompts; the receiver then asks for checksum blocks with
        // NAK.
        CompletableFuture<Void> download = start("Xxm-check.bin\n");
        assertEquals(NAK, readByte());
        sendFile(file, 128, false, (byte) 0x1A);
        assertEquals(ACK, readByte());
        // The space answers the closing press-any-key prompt.
        finish(download, " ");
        assertArrayEquals(file, Files.readAllBytes(FOLDER.resolve("xm-check.bin")));
    }

    @Test
    void ymodemBatchFileArrivesWithItsNameAndSize() throws Exception {
        byte[] file = data(2000);
        // No file name is typed, since YModem carries it in block 0; the receiver asks with C for
        // CRC blocks.
        CompletableFuture<Void> download = start("Y");
        assertEquals('C', readByte());
        // Block 0 holds the name and size header, zero-padded to 128 bytes.
        sendBlock(0, header("dir/ym-batch.bin", file.length), 128, true);
        assertEquals(ACK, readByte());
        assertEquals('C', readByte());
        // 2000 bytes go as two 1024-byte blocks, the second padded with zeros; the file compares
        // equal only if the size from the header cuts it back to 2000.
        sendFile(file, 1024, true, (byte) 0);
        // YModem: the first EOT is refused, the repeated one taken.
        assertEquals(NAK, readByte());
        out.write(EOT);
        assertEquals(ACK, readByte());
        assertEquals('C', readByte());
        // An empty block 0 ends the batch.
        sendBlock(0, new byte[0], 128, true);
        assertEquals(ACK, readByte());
        finish(download, " ");
        assertArrayEquals(file, Files.readAllBytes(FOLDER.resolve("ym-batch.bin")));
    }

    @Test
    void starmapIsImportedIntoTheConnectedBbsMapWhenAnsweredYes() throws Exception {
        // The import needs both databases and a BBS row for this connection's host and port.
        ConfigDB.init();
        MapDB.init();
        GECP.bbs = BBSTable.readOrCreateBBS("127.0.0.1", server.getLocalPort());
        // The sector record gives sector 7,-3 a planet count of 2, read back by the first assert;
        // the planet record puts planet 1 at 7.25,-2.5.
        byte[] file = Starmaps.file("Test BBS", "REG-42", "SECTOR|7|-3|2|*", "PLANET|7|-3|7.25|-2.5|1|*");
        CompletableFuture<Void> download = start("Cstarmap.dat\n");
        assertEquals('C', readByte());
        sendFile(file, 1024, true, (byte) 0x1A);
        assertEquals(ACK, readByte());
        // Y answers the import question, then the space answers the last prompt.
        finish(download, "Y ");
        assertEquals((byte) 2, SectorTable.readSectorPlanetCount(GECP.bbs.id, new Location(7, -3)));
        assertNotNull(PlanetTable.readPlanet(GECP.bbs.id, new Location(7.25, -2.5), (byte) 1));
    }

    @Test
    void escapeCancelsWithCan() throws Exception {
        CompletableFuture<Void> download = start("Xcancelled.bin\n");
        assertEquals(NAK, readByte());
        // Escape while the receiver waits for the first block makes it send CAN twice, and no file
        // is kept.
        type("\u001b");
        assertEquals(CAN, readByte());
        assertEquals(CAN, readByte());
        finish(download, " ");
        assertFalse(Files.exists(FOLDER.resolve("cancelled.bin")));
    }

    /** Starts download() on another thread after typing the answers it asks for first. */
    private CompletableFuture<Void> start(String keys) {
        // Keys left from an earlier case are cleared before the new answers are typed, so download
        // reads only these.
        DownloadWindow window = new DownloadWindow(screen, network);
        screen.keyboard.clearKeyBuffer();
        type(keys);
        // Any exception from download is kept in the future, and finish's get rethrows it.
        return CompletableFuture.runAsync(window::download);
    }

    /**
     * Types the answers asked after the transfer, "press any key" last, then waits for the end.
     * They are typed only once the receiver has stopped reading the line, where it takes every
     * key as a possible Escape.
     */
    private void finish(CompletableFuture<Void> download, String keys) throws Exception {
        type(keys);
        download.get(20, TimeUnit.SECONDS);
    }

    /** Sends the blocks, each until it is acknowledged, then EOT. */
    private void sendFile(byte[] file, int size, boolean crc, byte pad) throws IOException {
        // Blocks are numbered from 1, and only the last one can be short; sendBlock pads it to
        // size.
        for (int i = 0; i * size < file.length; i++) {
            byte[] data = Arrays.copyOfRange(file, i * size, Math.min(file.length, (i + 1) * size));
            int answer;
            // A NAK makes the same block go again; after the loop any answer other than ACK fails.
            do {
                sendBlock(i + 1, data, size, crc, pad);
                answer = readByte();
            } while (answer == NAK);
            assertEquals(ACK, answer);
        }
        // Only one EOT is sent here; the YModem case writes its second EOT itself.
        out.write(EOT);
    }

    private void sendBlock(int number, byte[] data, int size, boolean crc) throws IOException {
        sendBlock(number, data, size, crc, (byte) 0);
    }

    private void sendBlock(int number, byte[] data, int size, boolean crc, byte pad) throws IOException {
        // copyOf zero-fills the cells past data.length, and fill then overwrites that tail with
        // pad.
        byte[] block = Arrays.copyOf(data, size);
        Arrays.fill(block, data.length, size, pad);
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        // SOH marks a 128-byte block and STX a 1024-byte one; write keeps only the low byte of the
        // number and its complement.
        packet.write(size == 128 ? SOH : STX);
        packet.write(number);
        packet.write(255 - number);
        packet.write(block);
        // CRC-16 with polynomial 0x1021 starts from 0, most significant bit first; sum can grow
        // past 16 bits, but only its low two bytes are written, and a checksum keeps just its low
        // byte.
        int sum = 0;
        for (byte b : block) {
            if (crc) {
                sum ^= (b & 0xFF) << 8;
                for (int i = 0; i < 8; i++) sum = (sum & 0x8000) != 0 ? (sum << 1) ^ 0x1021 : sum << 1;
            } else {
                sum += b & 0xFF;
            }
        }
        if (crc) packet.write(sum >> 8 & 0xFF);
        packet.write(sum & 0xFF);
        // Telnet doubles IAC (255) in the data.
        for (byte b : packet.toByteArray()) {
            out.write(b);
            if (b == (byte) 255) out.write(b);
        }
        out.flush();
    }

    /** Reads the receiver's next byte, leaving out telnet negotiation. */
    private int readByte() throws IOException {
        int b;
        // A command byte of 251 or more is followed by an option byte, which is read and dropped.
        while ((b = in.read()) == 255) {
            if (in.read() >= 251) in.read();
        }
        return b;
    }

    /** Bytes of every value, telnet's IAC and CR NUL among them, not ending in padding. */
    private static byte[] data(int length) {
        byte[] data = new byte[length];
        // Seeding with the length gives the same bytes on every run.
        new Random(length).nextBytes(data);
        data[0] = (byte) 255;
        data[1] = '\r';
        data[2] = 0;
        data[length - 1] = 'E';
        return data;
    }

    private static byte[] header(String name, int size) {
        // The name, a NUL, then the decimal size and two zero fields, ending with a NUL.
        return (name + "\0" + size + " 0 0\0").getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void type(String keys) {
        LoopbackBbs.type(screen, keys);
    }
}
