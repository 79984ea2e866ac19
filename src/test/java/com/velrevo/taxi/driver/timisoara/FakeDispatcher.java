package com.velrevo.taxi.driver.timisoara;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

/** The dispatcher's end of the link, on a free loopback port, for the tests. */
class FakeDispatcher {
    final ServerSocket server;
    Socket socket;
    PrintWriter out;
    final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();

    FakeDispatcher() throws Exception {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server.setSoTimeout(10000);
    }

    int port() {
        return server.getLocalPort();
    }

    /** Waits for the app to connect and returns its login line; later lines go to received. */
    String accept() throws Exception {
        socket = server.accept();
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        out = new PrintWriter(socket.getOutputStream(), true);
        String login = in.readLine();
        new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null;) {
                    received.add(line);
                }
            } catch (Exception e) {
            }
        }).start();
        return login;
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
