/*
 * Finds the desktop program on the local network over UDP. It sends a JSON request with a random
 * nonce to port 43191, then waits up to 2.5 seconds for a reply that has app "pelsavia-pro", the
 * same nonce, the same pin as the input and a valid port. The first such reply returns a copy of
 * the input with an https URL built from the sender's address and that port. Without a match, it
 * throws.
 */
package ch.pelsavia.pro.mobile;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class PcDiscovery {
  static JSONObject find(JSONObject input) throws Exception {
    // Removing the dashes leaves 32 hex characters. Replies to earlier searches carry another
    // nonce and are ignored.
    String nonce = UUID.randomUUID().toString().replace("-", "");
    // Sends to the limited broadcast address and to the broadcast address of each active
    // non-loopback interface. The set drops duplicates. The pelsavia.discovery setting names the
    // one host to ask instead.
    Set<InetAddress> targets = new HashSet<>(); String host = System.getProperty("pelsavia.discovery");
    if (host != null) targets.add(InetAddress.getByName(host)); else targets.add(InetAddress.getByName("255.255.255.255"));
    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
    while (host == null && interfaces.hasMoreElements()) {
      NetworkInterface network = interfaces.nextElement();
      // Interfaces that are down or loopback are skipped, and only addresses that report a
      // broadcast address are added.
      if (!network.isUp() || network.isLoopback()) continue;
      for (InterfaceAddress address : network.getInterfaceAddresses()) if (address.getBroadcast() != null) targets.add(address.getBroadcast());
    }
    try (DatagramSocket socket = new DatagramSocket()) {
      // The 350 ms receive timeout lets the loop check the deadline again. With no replies, it
      // waits about eight times before giving up.
      socket.setBroadcast(true); socket.setSoTimeout(350);
      byte[] request = new JSONObject().put("app", "pelsavia-discovery").put("nonce", nonce).toString().getBytes(StandardCharsets.UTF_8);
      // A send failure on one target is ignored so the remaining targets are still tried.
      for (InetAddress target : targets) try { socket.send(new DatagramPacket(request, request.length, target, 43191)); } catch (Exception ignored) {}
      long deadline = System.currentTimeMillis() + 2500;
      while (System.currentTimeMillis() < deadline) {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        try {
          socket.receive(packet);
          JSONObject answer = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
          // optInt gives 0 when port is absent or not a number, and 0 fails the range check.
          int port = answer.optInt("port");
          // If input has no pin, getString throws inside the try and the catch swallows it. No
          // reply can then match, and the search ends in the not-found exception.
          if (answer.optString("app").equals("pelsavia-pro") && answer.optString("nonce").equals(nonce) && answer.optString("pin").equals(input.getString("pin")) && port >= 1 && port <= 65535) {
            // The input is copied through its text form, so the caller's object is not changed.
            JSONObject result = new JSONObject(input.toString());
            // The host comes from the packet's source address, not from any field in the reply.
            result.put("url", "https://" + packet.getAddress().getHostAddress() + ":" + port);
            return result;
          }
        } catch (SocketTimeoutException | JSONException ignored) {}
      }
    }
    throw new Exception("PC introuvable. Vérifie le Wi-Fi et ouvre Pelsavia Pro sur le PC.");
  }
}
