/*
 * Stand-in for the label print server (a device): a TCP server that reads what a client sends
 * until the client closes its side, keeps it (in memory and appended to a file) and answers OK.
 */
package stubs;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrinterStub {
    public final List<String> printed = new CopyOnWriteArrayList<>();
    private final File log;
    private ServerSocket server;

    public PrinterStub(File log) {
        this.log = log;
    }

    public int start(int port) throws Exception {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "printer-stub");
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    public void stop() throws Exception {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                String label = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                printed.add(label);
                try (Writer out = new FileWriter(log, true)) {
                    out.write(label + "\n----\n");
                }
                client.getOutputStream().write("OK".getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                if (!server.isClosed()) e.printStackTrace();
            }
        }
    }
}
