/*
 * Runs the local servers that tests reach in place of the remote ones and decodes what the SDK
 * sent to them. licence() starts the licence server through the system class loader, retrying
 * while its port is busy, and makes HttpsURLConnection trust its certificate. sqs() starts one
 * ElasticMQ per JVM on a free port and publishes the endpoint in a system property, which
 * SqsUploaders made later read. It returns a client whose test queue is purged. messages() drains
 * that queue into Thrift DataPointMessages. points() gunzips each payload and decodes it with
 * read, string and varint, grouping the data_points lists by message type.
 */
package com.gallevo.sdk.testing;

import android.util.Base64;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.PurgeQueueRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.gallevo.sdk.thrift.DataPointMessage;
import com.gallevo.sdk.thrift.ZDRDataType;
import com.gallevo.stubs.LicenceServer;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.BindException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** The servers on this machine that tests talk to in place of the vendor's and Amazon's. */
public final class LocalServers {
  /** The queue SdkHarness's uploader sends to. */
  public static final String QUEUE = "gallevo-test";

  /**
   * Runs the licence stand-in (stubs/licence) until close() and trusts its certificate in this JVM.
   * It runs through the system class loader, as Robolectric may give each sandbox its own copy;
   * another test run on this machine may hold port 443 for a moment.
   */
  public static AutoCloseable licence() throws Exception {
    Class<?> standIn = ClassLoader.getSystemClassLoader().loadClass(LicenceServer.class.getName());
    // start is invoked reflectively, so a bind failure arrives wrapped in
    // InvocationTargetException. Only a BindException cause is retried, every 100 ms for up to 100
    // tries (about ten seconds), and any other cause, or the hundredth failure, is rethrown.
    for (int tries = 1; ; tries++) {
      try {
        standIn.getMethod("start").invoke(null);
        break;
      } catch (InvocationTargetException e) {
        if (!(e.getCause() instanceof BindException) || tries == 100) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
    // The trust managers come from LicenceServer's own key store alone, so HTTPS connections made
    // through the default factory accept that server's certificate but no longer the JVM's default
    // roots.
    TrustManagerFactory trust =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(LicenceServer.keyStore());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(null, trust.getTrustManagers(), null);
    // The default factory is JVM-wide and only applies to connections opened after this call; the
    // returned closer stops the server but leaves the factory in place.
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    return () -> standIn.getMethod("stop").invoke(null);
  }

  /**
   * Starts ElasticMQ on 127.0.0.1 (once per JVM, through the system class loader so that
   * Robolectric does not instrument it), points gallevo.sqs.endpoint at it for the SqsUploaders
   * made after this, and returns a client for its test queue, emptied. The port is a free one, as
   * test runs on one machine may overlap.
   */
  public static AmazonSQSClient sqs() throws Exception {
    ClassLoader.getSystemClassLoader().loadClass(LocalServers.class.getName() + "$ElasticMq")
        .getMethod("start").invoke(null);
    AmazonSQSClient client = new AmazonSQSClient(new BasicAWSCredentials("test", "test"));
    client.setEndpoint(System.getProperty("gallevo.sqs.endpoint"));
    // createQueue returns the URL of the existing queue when it is already there, and the purge
    // clears messages left by an earlier test, so each test starts from an empty queue.
    client.purgeQueue(new PurgeQueueRequest(client.createQueue(QUEUE).getQueueUrl()));
    return client;
  }

  public static final class ElasticMq {
    private static SQSRestServer server;

    public static synchronized void start() throws IOException {
      // The class is loaded through the system class loader, so this static field is shared by
      // every Robolectric sandbox, and synchronized with the null check keeps it to a single
      // server per JVM.
      if (server == null) {
        int port;
        // Binding port 0 makes the system pick a free port; the socket is closed so the server can
        // bind the same number.
        try (ServerSocket free = new ServerSocket(0)) {
          port = free.getLocalPort();
        }
        // Pekko loads its classes through the context class loader: make it this one, too.
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(ElasticMq.class.getClassLoader());
        try {
          server = SQSRestServerBuilder.withInterface("127.0.0.1").withPort(port).start();
          server.waitUntilStarted();
        } finally {
          thread.setContextClassLoader(previous);
        }
        System.setProperty("gallevo.sqs.endpoint", "http://127.0.0.1:" + port);
      }
    }
  }

  /** The messages now on the test queue: Base64 text of binary-Thrift DataPointMessages. */
  public static List<DataPointMessage> messages(AmazonSQSClient client) throws Exception {
    ReceiveMessageRequest request = new ReceiveMessageRequest(client.getQueueUrl(QUEUE).getQueueUrl())
        .withMaxNumberOfMessages(10);
    List<DataPointMessage> all = new ArrayList<>();
    // Each request takes at most ten messages, and the loop stops at the first empty batch.
    // Received messages are not deleted but stay hidden for the queue's visibility timeout, so a
    // later call within that timeout returns only messages sent since.
    for (List<Message> got; !(got = client.receiveMessage(request).getMessages()).isEmpty(); ) {
      for (Message body : got) {
        DataPointMessage message = new DataPointMessage();
        new TDeserializer(new TBinaryProtocol.Factory())
            .deserialize(message, Base64.decode(body.getBody(), Base64.DEFAULT));
        all.add(message);
      }
    }
    return all;
  }

  /** The points the messages carry by type, each as its upload map, in order. */
  @SuppressWarnings("unchecked")
  public static Map<ZDRDataType, List<Map<String, Object>>> points(List<DataPointMessage> messages)
      throws Exception {
    Map<ZDRDataType, List<Map<String, Object>>> points = new HashMap<>();
    for (DataPointMessage message : messages) {
      byte[] raw = new GZIPInputStream(new ByteArrayInputStream(message.getPayload())).readAllBytes();
      // The payload is gzip-compressed and its numbers are little-endian; its top value must be a
      // map whose data_points entry is a list of maps, or these casts fail.
      Map<String, Object> payload = (Map<String, Object>) read(ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN));
      // HashMap keeps no order among types, but within each type the points keep the order of the
      // messages and of each message's list.
      points.computeIfAbsent(message.type, type -> new ArrayList<>())
          .addAll((List<Map<String, Object>>) payload.get("data_points"));
    }
    return points;
  }

  /** Reads one value of the payload encoding (serialization/ThriftSerializers); numbers as Long or Double. */
  private static Object read(ByteBuffer in) {
    switch (in.get()) {
      case 0: return null;
      case 1: return false;
      case 2: return true;
      // Tags 3 and 4 are both a zigzag varint: z = 3 gives 1 ^ -1 = -2 and z = 4 gives 2 ^ 0 = 2,
      // so small negatives stay short.
      case 3: case 4: long z = varint(in); return (z >>> 1) ^ -(z & 1);
      case 5: return in.getDouble();
      case 6: return (double) in.getFloat();
      case 7: return string(in);
      case 8:
        List<Object> list = new ArrayList<>();
        for (long n = varint(in); n > 0; n--) list.add(read(in));
        return list;
      // Any tag beyond 8 is read as a map: a varint count, then that many pairs of string key and
      // tagged value.
      default:
        Map<String, Object> map = new HashMap<>();
        for (long n = varint(in); n > 0; n--) map.put(string(in), read(in));
        return map;
    }
  }

  private static String string(ByteBuffer in) {
    byte[] bytes = new byte[(int) varint(in)];
    in.get(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  private static long varint(ByteBuffer in) {
    long value = 0;
    // Seven bits per byte, least significant group first; a byte with its high bit clear is
    // negative-free (b >= 0) and ends the number. For example 0xAC, 0x02 gives 0x2C | (2 << 7) =
    // 300.
    for (int shift = 0; ; shift += 7) {
      byte b = in.get();
      value |= (long) (b & 0x7F) << shift;
      if (b >= 0) return value;
    }
  }
}
