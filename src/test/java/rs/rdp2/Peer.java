/*
 * Stands in as the remote end of a session: it listens on a free loopback port, accepts one
 * connection on a background thread, and queues each line it reads. "EOF" is queued once the
 * connection closes or fails. expect takes queued lines in order while idling the main looper, so
 * app work posted there can still write. send waits for the connection before writing.
 */
package rs.rdp2;

import static org.junit.Assert.assertEquals;
import static rs.rdp2.Ui.idle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A local TCP listener standing for the RDP server: it keeps the lines that the engine stand-in
 * writes, and can write lines back.
 */
public class Peer implements AutoCloseable
{
	public final ServerSocket server;
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
	private volatile PrintWriter out;

	public Peer() throws IOException
	{
		// Port 0 lets the system pick a free port, which port() reads back.
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket socket = server.accept())
			{
				out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				for (String line = in.readLine(); line != null; line = in.readLine())
					lines.add(line);
			}
			catch (IOException e)
			{
			}
			// The "EOF" marker lets a test expect that the app closed its connection.
			lines.add("EOF");
		}).start();
	}

	public int port()
	{
		return server.getLocalPort();
	}

	/**
	 * The next lines, in order, while the main looper runs.
	 */
	public void expect(String... expected) throws InterruptedException
	{
		for (String line : expected)
		{
			String got = null;
			// Each line gets up to 250 polls of 20 ms, about five seconds plus looper work; on
			// timeout got stays null and the assertion fails.
			for (int i = 0; i < 250 && got == null; i++)
			{
				idle();
				got = lines.poll(20, TimeUnit.MILLISECONDS);
			}
			assertEquals(line, got);
		}
	}

	public void send(String line) throws InterruptedException
	{
		// out is set on the accept thread, hence volatile, and the wait covers a send made before
		// the app has connected.
		for (int i = 0; i < 250 && out == null; i++)
			Thread.sleep(20);
		out.println(line);
	}

	@Override
	public void close() throws IOException
	{
		server.close();
	}
}
