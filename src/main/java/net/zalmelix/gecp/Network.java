/*
 * Connects to a telnet host, copies every received byte into a shared queue on a background
 * thread, and lets callers poll it with bufferCheck and take one char at a time with read. send
 * writes straight to the socket. open must run before anything is received, and the reader thread
 * disconnects once the stream ends or fails. setBPS optionally slows how fast bytes enter the
 * queue.
 */
package net.zalmelix.gecp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentLinkedDeque;

import net.zalmelix.util.Pause;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.InvalidTelnetOptionException;
import org.apache.commons.net.telnet.SimpleOptionHandler;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TelnetOption;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;

public class Network {
    /**
     * Connect timeout in milliseconds (40 seconds).
     */
    private static final int TIMEOUT = 1000 * 40;
    
    private final TelnetClient tc;
    /**
     * Filled by the reader thread and drained by callers; the concurrent deque needs no extra
     * locking. Each entry is a byte value 0..255.
     */
    private final ConcurrentLinkedDeque<Character> queue = new ConcurrentLinkedDeque<>();
    private Thread reader = null;
    /**
     * Simulated line speed in bits per second; 0 or less disables the per-byte delay.
     */
    private int bps = 0;

    /**
     * Option handlers are registered before connect so they take part in negotiation: VT100
     * terminal type, echo, suppress go-ahead and binary, the last requested and accepted both
     * ways.
     */
    public Network() throws InvalidTelnetOptionException, IOException {
        tc = new TelnetClient();
        
        TerminalTypeOptionHandler ttopt = new TerminalTypeOptionHandler("VT100");
        EchoOptionHandler echoopt = new EchoOptionHandler();
        SuppressGAOptionHandler gaopt = new SuppressGAOptionHandler(true, true, true, true);

        SimpleOptionHandler sopt = new SimpleOptionHandler(TelnetOption.BINARY, true, true, true, true);
        
        tc.addOptionHandler(ttopt);
        tc.addOptionHandler(echoopt);
        tc.addOptionHandler(gaopt);
        tc.addOptionHandler(sopt);
    }

    public void setBPS(int bps) {
        this.bps = bps;
    }
    
    public void open(String host, int port) throws IOException {
        tc.setConnectTimeout(TIMEOUT);
        tc.connect(host, port);
        reader = new Thread(() -> {
            InputStream instr = tc.getInputStream();
            try {
                byte[] buff = new byte[1024];
                int ret_read = 0;

                do {
                    // Blocks until data arrives; a negative return means end of stream.
                    ret_read = instr.read(buff);
                    if (ret_read > 0) {
                        for(int i = 0; i < ret_read; i++) {
                            // toUnsignedInt keeps bytes 128..255 as those code points instead of
                            // sign-extending them.
                            queue.add((char)Byte.toUnsignedInt(buff[i]));
                            if(bps > 0) {
                                // Delay per byte is 8/bps seconds, e.g. at 2400 bps 1e6/(2400/8) =
                                // 3333 microseconds.
                                Pause.micro((int)(1e6 / (bps / 8.0)));
                            }
                        }
                    }
                } while (ret_read >= 0);

                System.err.println("End of stream reached.  Closing connection.");
            } catch (IOException e) {
                System.err.println("Exception while reading socket:" + e.getMessage());
            }

            // Disconnecting here makes isConnected turn false once the remote side closes or
            // reading fails.
            try {
                if(tc.isConnected()) {
                    tc.disconnect();
                }
            } catch (IOException e) {
                System.err.println("Exception while closing telnet:" + e.getMessage());
            }
        });
        reader.start();
    }
    
    /**
     * Does nothing when not connected; errors are printed rather than thrown.
     */
    public void close() {
        if(tc.isConnected()) {
            try {
                tc.disconnect();
            } catch(Exception e) {
                System.err.printf("Error: %s while disconnecting: %s", e.getClass().getSimpleName(), e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public boolean bufferCheck() {
        return !queue.isEmpty();
    }

    public char read() {
        // ConcurrentLinkedDeque.remove throws NoSuchElementException on an empty queue, so callers
        // check bufferCheck first.
        return queue.remove();
    }
    
    /**
     * Encodes with the default charset; text is dropped when not connected.
     */
    public void send(String s) {
        try {
            OutputStream outstr = tc.getOutputStream();

            if(tc.isConnected() && outstr != null) {
                outstr.write(s.getBytes());
                outstr.flush();
            }
        } catch (IOException e) {
            System.err.println("Exception while sending text:" + e.getMessage());
            e.printStackTrace();
        }
    }
    
    public void send(char c) {
        try {
            OutputStream outstr = tc.getOutputStream();

            if(tc.isConnected() && outstr != null) {
                // write(int) sends only the low 8 bits of the char.
                outstr.write(c);
                outstr.flush();
            }
        } catch (IOException e) {
            System.err.println("Exception while sending text:" + e.getMessage());
            e.printStackTrace();
        }
    }
    
    public boolean isConnected() {
        return tc.isConnected();
    }
    
    /**
     * Queues text as if it had been received, bypassing the socket and the bps delay.
     */
    public void debugAddTextToReceiveQueue(String str) {
        for(int i = 0; i < str.length(); i++) {
            queue.add(str.charAt(i));
        }
    }
}
