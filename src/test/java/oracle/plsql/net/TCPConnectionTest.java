/*
 * Runs TCPConnection's static calls against a loopback ServerSocket that stands in for the remote
 * peer. Each test opens connections by id, accepts them on the server to get the peer's socket,
 * then drives write, flush, available, read and disconnect. It checks both what the peer receives
 * and the code and message left in the shared one-element out arrays. Those arrays are reused
 * across calls, so each assertion sees only the most recent call's result. tearDown calls
 * disconnectAll before closing the server, so connections a test opened do not outlive it.
 */
package oracle.plsql.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Calls the public static methods as the database does, with a ServerSocket on the loopback
 * address as the remote peer.
 */
public class TCPConnectionTest
{
    private ServerSocket m_server;

    private String       m_host;

    private int[]        m_errorCode = new int[1];

    private String[]     m_errorMessage = new String[1];

    @Before
    public void setUp() throws IOException
    {
        // Port 0 lets the system pick a free port, and the backlog of 50 lets several connects
        // queue before accept is called.
        m_server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        m_host = m_server.getInetAddress().getHostAddress();
    }

    @After
    public void tearDown() throws IOException
    {
        // This also closes connections whose peer side was never accepted.
        TCPConnection.disconnectAll();
        m_server.close();
    }

    /**
     * The one-element local host and port arrays are built here and dropped, so the reported local
     * address is discarded; a localPort of -1 asks the system to choose.
     */
    private int connect(int port, String localHost, int localPort,
        int bufferSize)
    {
        return TCPConnection.connect(m_host, port, new String[] { localHost },
            new int[] { localPort }, 0, bufferSize, m_errorCode,
            m_errorMessage);
    }

    /**
     * Connects to the peer, letting the system choose the local host and port.
     */
    private int connect(int bufferSize)
    {
        return connect(m_server.getLocalPort(), null, -1, bufferSize);
    }

    /**
     * Returns the peer's side of a connection that connect has just opened.
     */
    private Socket accept() throws IOException
    {
        Socket peer = m_server.accept();
        // The two-second timeout makes a read that never gets data fail the test instead of
        // hanging it.
        peer.setSoTimeout(2000);
        return peer;
    }

    private void assertReceives(Socket peer, String expected)
        throws IOException
    {
        byte[] b = new byte[expected.length()];
        // readFully blocks until exactly expected.length() bytes arrive, for example 5 for
        // "hello", so data split across segments still compares whole.
        new DataInputStream(peer.getInputStream()).readFully(b);
        assertEquals(expected, new String(b, "US-ASCII"));
    }

    private void assertError(int code, String message)
    {
        assertEquals(code, m_errorCode[0]);
        assertEquals(message, m_errorMessage[0]);
    }

    /**
     * Waits until the connection has bytes to read, and returns how many.
     */
    private int awaitAvailable(int id) throws InterruptedException
    {
        int n = 0;
        // Polls up to 200 times at 10 ms, about two seconds, stopping at the first nonzero count,
        // and returns 0 if nothing arrives.
        for (int tries = 0; tries < 200 && n == 0; tries ++)
        {
            Thread.sleep(10);
            n = TCPConnection.available(id, m_errorCode, m_errorMessage);
        }
        return n;
    }

    private int unusedPort() throws IOException
    {
        ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = probe.getLocalPort();
        // Closing the probe leaves the port with no listener, which testConnectFailure uses to get
        // a refused connect.
        probe.close();
        return port;
    }

    @Test
    public void testConnectReportsLocalAddress() throws IOException
    {
        String[] localHost = new String[1];
        int[] localPort = { -1 };
        // The -1 in localPort is replaced on return by the bound port, which must equal the port
        // the peer sees.
        int id = TCPConnection.connect(m_host, m_server.getLocalPort(),
            localHost, localPort, 0, 0, m_errorCode, m_errorMessage);
        Socket peer = accept();
        assertTrue(id >= 1);
        assertEquals(0, m_errorCode[0]);
        assertNotNull(localHost[0]);
        assertEquals(peer.getPort(), localPort[0]);

        // Bound to an explicit local host and port, the peer sees that port.
        int port = unusedPort();
        connect(m_server.getLocalPort(), m_host, port, 0);
        assertEquals(port, accept().getPort());

        // With an explicit local host, port -1 lets the system choose the port.
        assertTrue(connect(m_server.getLocalPort(), m_host, -1, 0) >= 1);
    }

    @Test
    public void testConnectFailure() throws IOException
    {
        // Nothing listens on that port, so connect returns -1 and sets code -20002 with a message.
        assertEquals(-1, connect(unusedPort(), null, -1, 0));
        assertEquals(-20002, m_errorCode[0]);
        assertNotNull(m_errorMessage[0]);
    }

    @Test
    public void testConnectReusesLowestFreedId()
    {
        // The second connection keeps its id taken, so the reused id must be the lowest freed one,
        // first.
        int first = connect(0);
        connect(0);
        TCPConnection.disconnect(first, m_errorCode, m_errorMessage);
        assertEquals(first, connect(0));
    }

    @Test
    public void testWriteAndFlush() throws IOException
    {
        int id = connect(64);
        Socket peer = accept();
        byte[] data = "hello world".getBytes("US-ASCII");
        assertEquals(5, TCPConnection.write(id, data, 5, m_errorCode,
            m_errorMessage));
        // With a 64-byte buffer the 5 bytes stay buffered, so the peer's read must time out after
        // 200 ms; the caught SocketTimeoutException is the passing path.
        peer.setSoTimeout(200);
        try
        {
            peer.getInputStream().read();
            fail("bytes reached the peer before flush");
        }
        catch (SocketTimeoutException e)
        {
        }
        TCPConnection.flush(id, m_errorCode, m_errorMessage);
        assertReceives(peer, "hello");

        // Only the first length bytes went out.
        TCPConnection.disconnect(id, m_errorCode, m_errorMessage);
        // End of stream right after "hello" shows that only 5 of the 11 bytes were written, since
        // disconnect would have pushed out anything more.
        assertEquals(-1, peer.getInputStream().read());
        assertEquals(0, m_errorCode[0]);
    }

    @Test
    public void testAvailable() throws Exception
    {
        int id = connect(0);
        accept().getOutputStream().write(new byte[] { 1, 2, 3 });
        assertEquals(3, awaitAvailable(id));
        assertEquals(0, m_errorCode[0]);
    }

    @Test
    public void testRead() throws Exception
    {
        int id = connect(0);
        Socket peer = accept();
        peer.getOutputStream().write("abc".getBytes("US-ASCII"));
        awaitAvailable(id);
        byte[][] data = new byte[1][];
        assertEquals(3, TCPConnection.read(id, data, 100, m_errorCode,
            m_errorMessage));
        assertArrayEquals("abc".getBytes("US-ASCII"), data[0]);

        // A length of 0 returns 0 with an empty array and no error, unlike end of input, which
        // also returns 0 but sets -20001.
        assertEquals(0, TCPConnection.read(id, data, 0, m_errorCode,
            m_errorMessage));
        assertEquals(0, data[0].length);
        assertEquals(0, m_errorCode[0]);

        // Once the peer closes, read returns 0 and reports end of input through the out arrays.
        peer.close();
        assertEquals(0, TCPConnection.read(id, data, 100, m_errorCode,
            m_errorMessage));
        assertError(-20001, "end of input");
    }

    @Test
    public void testDisconnect() throws IOException
    {
        int id = connect(0);
        Socket peer = accept();
        TCPConnection.disconnect(id, m_errorCode, m_errorMessage);
        assertEquals(0, m_errorCode[0]);
        assertEquals(-1, peer.getInputStream().read());

        // After disconnect the id is unknown, so any call on it reports -20002.
        TCPConnection.available(id, m_errorCode, m_errorMessage);
        assertError(-20002, "not connected");
    }

    @Test
    public void testDisconnectFlushesBufferedOutput() throws IOException
    {
        int id = connect(64);
        Socket peer = accept();
        TCPConnection.write(id, "hello".getBytes("US-ASCII"), 5, m_errorCode,
            m_errorMessage);
        // Bytes still buffered are delivered before the connection closes, and the error code
        // stays 0.
        TCPConnection.disconnect(id, m_errorCode, m_errorMessage);
        assertEquals(0, m_errorCode[0]);
        assertReceives(peer, "hello");
        assertEquals(-1, peer.getInputStream().read());
        // The freed id is handed out again by the next connect.
        assertEquals(id, connect(0));
    }

    @Test
    public void testDisconnectAll() throws IOException
    {
        int first = connect(0);
        InputStream firstPeer = accept().getInputStream();
        int second = connect(0);
        InputStream secondPeer = accept().getInputStream();
        TCPConnection.disconnectAll();
        assertEquals(-1, firstPeer.read());
        assertEquals(-1, secondPeer.read());

        // The second id is gone as well, and the first id is free for reuse.
        TCPConnection.flush(second, m_errorCode, m_errorMessage);
        assertError(-20002, "not connected");
        assertEquals(first, connect(0));
    }
}
