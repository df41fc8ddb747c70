// A plain stand-in for the robot controller app with its service: it takes what `fastCode` sends.
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.Arrays;

public class RobotController {
    public static void main(String[] args) throws IOException {
        Path dex = Files.createDirectories(Path.of(args.length > 0 ? args[0] : "received")).resolve("classes.dex");
        try (ServerSocket server = new ServerSocket(6365)) { // PORT in FastCode.kt
            System.out.println("Listening on port 6365");
            while (true) {
                try (Socket socket = server.accept(); DataInputStream in = new DataInputStream(socket.getInputStream())) {
                    if (!Arrays.equals(in.readNBytes(3), new byte[] {3, 6, 5})) {
                        System.out.println("Refused a connection: wrong signature");
                        continue;
                    }
                    String opModes = new String(in.readNBytes(in.readInt()), "UTF-8");
                    for (String line : opModes.split("\n")) System.out.println(line.replace("\t", "  "));
                    Files.copy(in, dex, StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("Saved " + dex + ": " + Files.size(dex) + " bytes");
                } catch (IOException e) {
                    System.out.println("Connection failed: " + e);
                }
            }
        }
    }
}
