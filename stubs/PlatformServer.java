/*
 * Stand-in for the IoT platform's REST API, which can't be had here: a small HTTP/1.1 server on a
 * plain ServerSocket, for the example to call. Every answer is built from the request it got: its
 * method, its path with query and its body. A POST gets 201 and a Content-Location naming a new
 * resource under the request's path. Start it with: java stubs/PlatformServer.java PORT
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class PlatformServer {
    public static void main(String[] args) throws IOException {
        int nextId = 1;
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Stand-in listening on http://localhost:" + server.getLocalPort());
            while (true) {
                try (Socket socket = server.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    String[] requestLine = readLine(in).split(" ");
                    int length = 0;
                    for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                        if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
                    }
                    byte[] body = new byte[length];
                    in.readFully(body);

                    String method = requestLine[0], target = requestLine[1];
                    String answer = method + " " + target + (length > 0 ? " body " + new String(body, StandardCharsets.UTF_8) : "");
                    byte[] out = answer.getBytes(StandardCharsets.UTF_8);
                    StringBuilder head = new StringBuilder("HTTP/1.1 ");
                    if (method.equals("POST")) {
                        String path = target.split("\\?")[0];
                        head.append("201 Created\r\nContent-Location: ").append(path.endsWith("/") ? path : path + "/").append(nextId++);
                    } else {
                        head.append("200 OK");
                    }
                    head.append("\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: ").append(out.length).append("\r\nConnection: close\r\n\r\n");
                    OutputStream os = socket.getOutputStream();
                    os.write(head.toString().getBytes(StandardCharsets.US_ASCII));
                    os.write(out);
                    os.flush();
                    System.out.println(answer);
                } catch (IOException | RuntimeException e) {
                    System.out.println("bad request: " + e);
                }
            }
        }
    }

    /** One header line without its CRLF; "" at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') line.write(b);
        }
        return line.toString("ISO-8859-1");
    }
}
