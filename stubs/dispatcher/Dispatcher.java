/*
 * Stand-in for the dispatcher server, the host that commands the drivers; not a rebuilt dispatcher.
 * A small TCP server on 127.0.0.1:
 *     java stubs/dispatcher/Dispatcher.java PORT USER PASSWORD INDICATIV
 * It answers the login line "AN#|1|<user>|<password>|<token>" with "11|<indicativ>" when user and
 * password match, else with "13|<reason>", keeping the link open as a session that is not logged
 * in. It prints every line it gets from the app, logged in or not. Every line on its standard input
 * goes to the logged-in app only: no order logic, the person (or the start's script) types the
 * dispatcher's lines.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Dispatcher {
    static volatile PrintWriter app;

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 5, InetAddress.getLoopbackAddress());
        System.out.println("dispatcher: listening on 127.0.0.1:" + args[0]);
        Thread console = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null;) {
                    PrintWriter out = app;
                    if (out != null) {
                        out.println(line);
                    } else {
                        System.out.println("dispatcher: no app logged in, dropped " + line);
                    }
                }
            } catch (IOException e) {
                System.out.println("dispatcher: " + e);
            }
        });
        console.setDaemon(true);
        console.start();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket, args[1], args[2], args[3])).start();
        }
    }

    static void serve(Socket socket, String user, String password, String indicativ) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            String line = in.readLine();
            System.out.println("app> " + line);
            String[] login = line == null ? new String[0] : line.split("\\|", -1);
            if (login.length < 4 || !login[1].equals("1") || !login[2].equals(user) || !login[3].equals(password)) {
                out.println("13|Utilizator sau parola gresita");
            } else {
                out.println("11|" + indicativ);
                app = out;
            }
            while ((line = in.readLine()) != null) {
                System.out.println("app> " + line);
            }
        } catch (IOException e) {
            System.out.println("dispatcher: " + e);
        }
        System.out.println("dispatcher: app disconnected");
    }
}
