package net.zalmelix.gecp.ui;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import net.zalmelix.gecp.GECP;
import net.zalmelix.gecp.ImportMap;
import net.zalmelix.gecp.Network;
import net.zalmelix.ui.screen.JScreen;
import net.zalmelix.ui.screen.color.Attr;
import net.zalmelix.ui.screen.font.IBMFont;
import net.zalmelix.util.Pause;
import net.zalmelix.util.crc.computer.ChecksumComputer;
import net.zalmelix.util.crc.config.ChecksumConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * Receives a file from the BBS by XModem (128 or 1K blocks, checksum or CRC-16) or YModem batch,
 * saves it in the user's gecp folder, and offers to import a GE Starmap file into the connected
 * BBS's map. Drawn over the scan window while it runs; the caller saves and restores what it covers.
 */
public class DownloadWindow extends TextUI {

    private static final char SOH = 0x01;
    private static final char STX = 0x02;
    private static final char EOT = 0x04;
    private static final char ACK = 0x06;
    private static final char NAK = 0x15;
    private static final char CAN = 0x18;
    private static final char CRC = 'C';
    private static final byte SUB = 0x1A;

    private static final int TIMEOUT = -1;
    /** Wait for the sender after each start character. */
    private static final int START_TIMEOUT = 3_000;
    /** Wait for the next block. */
    private static final int BLOCK_TIMEOUT = 10_000;
    /** Wait for each character inside a block, and the quiet time that ends a purge. */
    private static final int CHAR_TIMEOUT = 1_000;
    private static final int MAX_ERRORS = 10;

    private static final ChecksumConfig CHECKSUM = new ChecksumConfig("XModem", 8);
    private static final ChecksumComputer CHECKSUM_COMPUTER = new ChecksumComputer();

    /**
     * Thrown to end the transfer: by the sender's CAN, the user's Escape, or too many errors.
     */
    private static class Cancelled extends Exception {
        private static final long serialVersionUID = 1L;

        Cancelled(String message) {
            super(message);
        }
    }

    private final Network network;

    /** Data and number of the last good block read by readPacket. */
    private byte[] block;
    private int blockNumber;

    public DownloadWindow(JScreen screen, Network network) {
        super(screen, 3, 0, new Rectangle(1, 1, 73, 15));
        this.network = network;
    }

    /**
     * Asks for the protocol (and for XModem the file name), receives, saves, and offers a starmap
     * import. Returns when the user has seen the result.
     */
    public void download() {
        preserveState(() -> {
            screen.setTextColors(1, BGColor, Attr.BOLD);
            screen.frameWindow("File Download", IBMFont.DOUBLE_FRAME_SINGLE_DOWN);
            screen.setTextColors(FGColor, BGColor);
            screen.clearWindow();
            screen.println("Protocols: (X)Modem checksum, XModem-(C)RC or -1K, (Y)Modem batch.");
            screen.print("Protocol, or Escape to cancel: ");
            char ch = Character.toUpperCase(waitForChar('X', 'C', 'Y', '\033'));
            if (ch != '\033') {
                answer(ch);
                receive(ch);
                screen.print("Press any key to continue.");
                waitForChar();
            }
            screen.unframeWindow();
        });
    }

    private void receive(char protocol) {
        if (!network.isConnected()) {
            screen.println("Not connected.");
            return;
        }
        Path folder = Paths.get(System.getProperty("user.home"), "gecp");
        try {
            Files.createDirectories(folder);
            if (protocol == 'Y') {
                screen.println("Start the download on the BBS.  Escape cancels.");
                while (receiveYModemFile(folder)) {
                }
                screen.println("Batch complete.");
            } else {
                screen.print("File name: ");
                screen.setFGColor(7);
                String name = fileName(screen.keyboard.readLine(64));
                screen.setFGColor(FGColor);
                if (name.isEmpty()) return;
                screen.println("Start the download on the BBS.  Escape cancels.");
                byte[] data = receiveData(protocol == CRC, false);
                save(folder.resolve(name), data);
            }
        } catch (Cancelled e) {
            // Two CANs in a row end the transfer on the sender's side; more are sent in case one
            // is lost.
            for (int i = 0; i < 5; i++) network.send(CAN);
            screen.println();
            screen.println("Download cancelled: ", e.getMessage());
        } catch (IOException e) {
            screen.println("Error saving file: ", e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Receives one file of a YModem batch: block 0 with its name and size, then its data. Returns
     * false at the empty block 0 that ends the batch.
     */
    private boolean receiveYModemFile(Path folder) throws Cancelled, IOException {
        network.send(CRC);
        int errors = 0;
        while (true) {
            int result = readPacket(true, START_TIMEOUT);
            if ((result == SOH || result == STX) && blockNumber == 0) break;
            // A repeated EOT means the sender missed the ACK of the previous file's end.
            if (result == EOT) {
                network.send(ACK);
                continue;
            }
            if (++errors > MAX_ERRORS) throw new Cancelled("no answer from the sender.");
            network.send(CRC);
        }
        network.send(ACK);
        // Block 0: the name, a NUL, then the size in decimal, followed by a space or a NUL.
        int end = indexOf(block, 0, (byte) 0);
        String name = fileName(new String(block, 0, end, StandardCharsets.ISO_8859_1));
        if (name.isEmpty()) return false;
        int from = Math.min(end + 1, block.length);
        String[] info = StringUtils.split(new String(block, from, indexOf(block, from, (byte) 0) - from, StandardCharsets.ISO_8859_1));
        screen.println("Receiving ", name, info.length > 0 ? " (" + info[0] + " bytes)" : "");
        byte[] data = receiveData(true, true);
        if (info.length > 0 && StringUtils.isNumeric(info[0])) {
            data = Arrays.copyOf(data, (int) Math.min(data.length, Long.parseLong(info[0])));
        }
        save(folder.resolve(name), data);
        return true;
    }

    /**
     * Receives blocks 1, 2, 3... until EOT, sending the start character (C for CRC, else NAK)
     * first. YModem's first EOT is answered with NAK and only the repeated one with ACK. XModem's
     * padding (SUB) is cut off the last block.
     */
    private byte[] receiveData(boolean crc, boolean ymodem) throws Cancelled {
        char start = crc ? CRC : NAK;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int expected = 1;
        int errors = 0;
        int lastSize = 0;
        boolean eot = false;
        int progressY = screen.getCursor().y;
        showProgress(progressY, 0, 0);
        network.send(start);
        while (true) {
            int result = readPacket(crc, expected == 1 ? START_TIMEOUT : BLOCK_TIMEOUT);
            if (result == EOT) {
                if (ymodem && !eot) {
                    eot = true;
                    network.send(NAK);
                    continue;
                }
                network.send(ACK);
                screen.println();
                byte[] data = out.toByteArray();
                if (ymodem) return data;
                int length = data.length;
                while (length > data.length - lastSize && data[length - 1] == SUB) length--;
                return Arrays.copyOf(data, length);
            }
            if (result == NAK) {
                if (++errors > MAX_ERRORS) throw new Cancelled("too many errors.");
                network.send(expected == 1 ? start : NAK);
                continue;
            }
            if (blockNumber == (expected & 0xFF)) {
                out.write(block, 0, block.length);
                lastSize = block.length;
                expected++;
                errors = 0;
                showProgress(progressY, expected - 1, out.size());
            } else if (blockNumber != ((expected - 1) & 0xFF)) {
                // Not the next block and not a repeat of the last one: the two sides are out of
                // step.
                throw new Cancelled("block " + blockNumber + " out of sequence.");
            }
            network.send(ACK);
        }
    }

    /**
     * Reads one packet. Returns SOH or STX with a good block in block and blockNumber, EOT, or NAK
     * for a timeout or a damaged block (the line is then purged).
     */
    private int readPacket(boolean crc, int timeout) throws Cancelled {
        int ch = readByte(timeout);
        switch (ch) {
            case TIMEOUT:
                return NAK;
            case EOT:
                return EOT;
            case CAN:
                if (readByte(CHAR_TIMEOUT) == CAN) throw new Cancelled("cancelled by the sender.");
                return NAK;
            case SOH:
            case STX:
                break;
            default:
                purge();
                return NAK;
        }
        byte[] data = new byte[ch == SOH ? 128 : 1024];
        int number = readByte(CHAR_TIMEOUT);
        int complement = readByte(CHAR_TIMEOUT);
        for (int i = 0; i < data.length && complement != TIMEOUT; i++) {
            int b = readByte(CHAR_TIMEOUT);
            if (b == TIMEOUT) return NAK;
            data[i] = (byte) b;
        }
        boolean good = number != TIMEOUT && complement != TIMEOUT && (number ^ complement) == 0xFF;
        if (good && crc) {
            int hi = readByte(CHAR_TIMEOUT);
            int lo = readByte(CHAR_TIMEOUT);
            good = lo != TIMEOUT && hi != TIMEOUT && ((hi << 8) | lo) == crc16(data);
        } else if (good) {
            good = readByte(CHAR_TIMEOUT) == CHECKSUM_COMPUTER.slow(CHECKSUM, data);
        }
        if (!good) {
            purge();
            return NAK;
        }
        block = data;
        blockNumber = number;
        return ch;
    }

    /**
     * Returns the next byte, or TIMEOUT when none comes within the time. Escape from the user
     * cancels.
     */
    private int readByte(int timeout) throws Cancelled {
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            if (network.bufferCheck()) return network.read() & 0xFF;
            checkEscape();
            if (System.currentTimeMillis() >= end) return TIMEOUT;
            Pause.milli(1);
        }
    }

    private void purge() throws Cancelled {
        while (readByte(CHAR_TIMEOUT) != TIMEOUT) {
        }
    }

    private void checkEscape() throws Cancelled {
        try {
            while (screen.keyboard.isKeyEvent()) {
                KeyEvent event = screen.keyboard.awaitKeyEvent();
                if (event.getID() == KeyEvent.KEY_TYPED && event.getKeyChar() == '\033') {
                    throw new Cancelled("cancelled by the user.");
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new Cancelled("interrupted.");
        }
    }

    /**
     * CRC-16/XMODEM: polynomial 0x1021, initial value 0, most significant bit first.
     */
    private static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private void showProgress(int y, int blocks, int bytes) {
        screen.setCursor(0, y);
        screen.print("Blocks: ", blocks, "   Bytes: ", bytes);
        screen.clearToEOL();
    }

    /**
     * Saves the file, then offers the import when it is a GE Starmap file and a BBS is connected.
     */
    private void save(Path file, byte[] data) throws IOException {
        Files.write(file, data);
        screen.println("Saved ", file, " (", data.length, " bytes).");
        ImportMap importer = new ImportMap(text -> screen.print(text));
        if (GECP.bbs != null && importer.checkFile(file)) {
            screen.print("GE Starmap file.  Import it into the map for ", GECP.bbs.host, ':', GECP.bbs.port, "? [N] ");
            char ch = Character.toUpperCase(waitForChar('Y', 'N', '\n'));
            answer(ch == 'Y' ? 'Y' : 'N');
            if (ch == 'Y') {
                importer.doImport(GECP.bbs.id, file);
                screen.println();
            }
        }
    }

    private void answer(char ch) {
        screen.setFGColor(7);
        screen.println(ch);
        screen.setFGColor(FGColor);
    }

    /**
     * The name without any folder part, so the file stays in the gecp folder.
     */
    private static String fileName(String name) {
        name = StringUtils.trimToEmpty(name);
        return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
    }

    private static int indexOf(byte[] data, int from, byte value) {
        for (int i = from; i < data.length; i++) {
            if (data[i] == value) return i;
        }
        return data.length;
    }
}
