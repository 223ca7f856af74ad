// Stand-in for the server that serves an app's files: a small working replacement, run as
// java stubs/AppServer.java <folder> <port>
// It serves <folder>/<appId>/<kind>/<file> at /bio/client/<appId>/<kind>/<file> and answers
// /bio/client/<appId>/<kind>.hashes with the list of the files that folder holds at that moment:
// {"<path relative to the folder>": {"hash": "<lowercase hex SHA-256>", "size": "<byte count>"}, ...}.
// Anything else is 404.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AppServer {

    public static void main(String[] args) throws IOException {

        Path root = Path.of(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);

        server.createContext("/bio/client/", exchange -> {

            try {

                String path = exchange.getRequestURI().getPath().substring("/bio/client/".length());
                Path file = root.resolve(path);
                Path hashedFolder = root.resolve(path.replaceFirst("\\.hashes$", ""));
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());

                if (path.endsWith(".hashes") && Files.isDirectory(hashedFolder)) {

                    send(exchange, hashes(hashedFolder).getBytes(StandardCharsets.UTF_8));

                } else if (Files.isRegularFile(file)) {

                    send(exchange, Files.readAllBytes(file));

                } else {

                    exchange.sendResponseHeaders(404, -1);
                }

            } finally {

                exchange.close();
            }
        });

        server.start();
        System.out.println("Serving " + root.toAbsolutePath() + " on http://localhost:" + args[1] + "/bio/client/");
    }

    private static String hashes(Path folder) throws IOException {

        List<Path> files;

        try (Stream<Path> walk = Files.walk(folder)) {

            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }

        MessageDigest sha256;

        try {

            sha256 = MessageDigest.getInstance("SHA-256");

        } catch (NoSuchAlgorithmException e) {

            throw new IOException(e);
        }

        StringBuilder json = new StringBuilder();

        for (Path file : files) {

            byte[] bytes = Files.readAllBytes(file);
            String hash = HexFormat.of().formatHex(sha256.digest(bytes));
            String name = folder.relativize(file).toString().replace('\\', '/').replace("\"", "\\\"");

            json.append(json.length() == 0 ? "{" : ",").append('"').append(name).append("\":{\"hash\":\"")
                    .append(hash).append("\",\"size\":\"").append(bytes.length).append("\"}");
        }

        return json.length() == 0 ? "{}" : json.append('}').toString();
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {

        exchange.sendResponseHeaders(200, body.length);

        try (OutputStream out = exchange.getResponseBody()) {

            out.write(body);
        }
    }
}
