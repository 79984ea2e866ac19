package com.velrevo.taxi.driver.timisoara;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** The dispatcher's end of the link, on a free loopback port, for the tests. */
class FakeDispatcher {
    final ServerSocket server;
    Socket socket;
    BufferedReader in;
    PrintWriter out;

    FakeDispatcher() throws Exception {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server.setSoTimeout(10000);
    }

    int port() {
        return server.getLocalPort();
    }

    /** Waits for the app to connect and returns its login line. */
    String accept() throws Exception {
        socket = server.accept();
        socket.setSoTimeout(10000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        out = new PrintWriter(socket.getOutputStream(), true);
        return in.readLine();
    }

    /** The next line from the app whose start is prefix, skipping others (positions, tracking). */
    String next(String prefix) throws Exception {
        String line;
        do {
            line = in.readLine();
        } while (line != null && !line.startsWith(prefix));
        return line;
    }

    void send(String line) {
        out.println(line);
    }

    void close() throws Exception {
        if (socket != null) {
            socket.close();
        }
        server.close();
    }
}
