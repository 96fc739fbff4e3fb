/*
 * Opens client TCP sockets and exposes them through static methods that address each connection by
 * an integer id and report failures through one-element out arrays rather than exceptions. connect
 * opens a socket, stores the instance in a shared static Vector and returns its index, or -1 on
 * failure. available, read, write, flush and disconnect look the instance up by that index and
 * delegate to the matching instance method. Slot 0 holds null, so ids handed out start at 1, and a
 * slot freed by disconnect is reused by a later connect.
 */
package oracle.plsql.net;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

public class TCPConnection
{
    private Socket       m_s;

    private InputStream  m_in;

    private OutputStream m_out;

    /**
     * Shared table indexed by connection id; a null entry marks a free slot.
     */
    private static Vector s_conns = new Vector();
    static
    {
        s_conns.addElement(null); // dummy element so that there are no zero indexes
    }

    /**
     * Stored in errorCode[0] when the peer has closed the stream; E_NETWORK_ERROR covers every
     * other I/O failure, including a freed slot.
     */
    private static final int E_END_OF_INPUT = -20001;

    private static final int E_NETWORK_ERROR = -20002;

    private static String T_NOT_CONNECTED = "not connected";
    private static String T_END_OF_INPUT = "end of input";
    
    public TCPConnection(
        String host,
        int port,
        String localHost,
        int localPort,
        int reserved,
        int bufferSize
    ) throws IOException
    {
        // A null localHost with localPort -1 lets the system choose both. A null localHost with a
        // port binds to the local host's address. With a localHost, port -1 lets the system
        // choose the port.
        if (localHost == null && localPort == -1)
            m_s = new Socket(host, port);
        else if (localHost == null && localPort != -1)
            m_s = new Socket(host, port, InetAddress.getLocalHost(), localPort);
        else
            m_s = new Socket(
                host,
                port,
                InetAddress.getByName(localHost),
                localPort == -1 ? 0 : localPort
            );
        m_in = m_s.getInputStream();
        m_out = m_s.getOutputStream();
        // With no positive bufferSize, writes go straight to the socket stream; with one, written
        // bytes may wait in the buffer until flush or close.
        if (bufferSize > 0)
            m_out = new BufferedOutputStream(m_out, bufferSize);
    }

    public int available() throws IOException
    {
        return m_in.available();
    }

    /**
     * Returns 0 both on error and when nothing is readable, so callers must check errorCode to
     * tell the two apart.
     */
    public static int available(int connectionId, int[] errorCode,
        String[] errorMessage)
    {
        try
        {
            TCPConnection conn = (TCPConnection) s_conns.elementAt(connectionId);
            if (conn == null)
                throw new IOException(T_NOT_CONNECTED);
            return conn.available();
        }
        catch (IOException e)
        {
            errorCode[0] = E_NETWORK_ERROR;
            errorMessage[0] = e.getMessage();
            return 0;
        }
    }

    public void close() throws IOException
    {
        // The output is closed first so that any bytes still in the buffer are sent before the
        // socket closes.
        m_out.close();
        m_in.close();
        m_s.close();
    }

    public static int connect(String host, int port, String[] localHost,
        int[] localPort, int reserved, int bufferSize, int[] errorCode,
        String[] errorMessage)
    {
        //
        // Find an unused index into the array of connections
        //
        int i = 1;
        int n = s_conns.size();
        // Scans from index 1 for the first free slot; with slots [null, c1, null, c3], i stops at
        // 2, and if none is free i ends at n and the connection is appended.
        for (; i < n && s_conns.elementAt(i) != null; i ++);

        try
        {
            TCPConnection conn = new TCPConnection(host, port, localHost[0],
                localPort[0], reserved, bufferSize);
            // Writes the actual local address and port back into the caller's arrays, so a request
            // with port -1 learns the port the system chose.
            localHost[0] = conn.getLocalHost();
            localPort[0] = conn.getLocalPort();
            // The slot is filled only after the socket opens, so a failed connect leaves the table
            // unchanged.
            if (i == n)
                s_conns.addElement(conn);
            else
                s_conns.setElementAt(conn, i);
            return i;
        }
        catch (IOException e)
        {
            errorCode[0] = E_NETWORK_ERROR;
            errorMessage[0] = e.getMessage();
            return -1;
        }
    }

    public static void disconnect(int connectionId, int[] errorCode,
        String[] errorMessage)
    {
        try
        {
            TCPConnection conn = (TCPConnection) s_conns.elementAt(connectionId);
            if (conn == null)
                throw new IOException(T_NOT_CONNECTED);
            conn.close();
            // The slot is freed only if close succeeds; when close throws, the entry stays in the
            // table.
            s_conns.setElementAt(null, connectionId);
        }
        catch (IOException e)
        {
            errorCode[0] = E_NETWORK_ERROR;
            errorMessage[0] = e.getMessage();
        }
    }

    public static void disconnectAll()
    {
        int n = s_conns.size();
        // Errors on one connection are swallowed so the remaining ones are still closed; an entry
        // whose close failed stays in place.
        for (int i = 1; i < n; i ++)
        {
            try
            {
                TCPConnection conn = (TCPConnection) s_conns.elementAt(i);
                if (conn != null)
                {
                    conn.close();
                    s_conns.setElementAt(null, i);
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    public void flush() throws IOException
    {
        m_out.flush();
    }

    public static void flush(int connectionId, int[] errorCode,
        String[] errorMessage)
    {
        try
        {
            TCPConnection conn = (TCPConnection) s_conns.elementAt(connectionId);
            if (conn == null)
                throw new IOException(T_NOT_CONNECTED);
            conn.flush();
        }
        catch (IOException e)
        {
            errorCode[0] = E_NETWORK_ERROR;
            errorMessage[0] = e.getMessage();
        }
    }

    public String getLocalHost() throws IOException
    {
        return m_s.getLocalAddress().getHostName();
    }

    public int getLocalPort() throws IOException
    {
        return m_s.getLocalPort();
    }

    public byte[] read(int length) throws IOException
    {
        byte[] b = new byte[length];
        // A zero length returns an empty array without touching the stream.
        if (length == 0) return b;

        // A single read blocks until some data arrives and may return fewer bytes than asked; with
        // length 100 and 30 bytes available, a 30-byte array comes back.
        int nread = m_in.read(b);

        // The peer closing the stream is turned into an EOFException, which the static read
        // reports as E_END_OF_INPUT.
        if (nread == -1)
            throw new EOFException(T_END_OF_INPUT);

        if (b.length > nread)
        {
            byte[] c = new byte[nread];
            System.arraycopy(b, 0, c, 0, nread);
            return c;
        }
        else
            return b;
    }

    public static int read(int connectionId, byte[][] data, int length,
        int[] errorCode, String[] errorMessage)
    {
        try
        {
            TCPConnection conn = (TCPConnection) s_conns.elementAt(connectionId);
            if (conn == null)
                throw new IOException(T_NOT_CONNECTED);
            data[0] = conn.read(length);
            return data[0].length;
        }
        catch (EOFException e)
        {
            // This catch must precede the IOException one, since EOFException is a subclass and
            // would otherwise be reported as a network error.
            errorCode[0] = E_END_OF_INPUT;
            errorMessage[0] = e.getMessage();
        }
        catch (IOException e)
        {
            errorCode[0] = E_NETWORK_ERROR;
            errorMessage[0] = e.getMessage();
        }
        return 0;
    }

    public static int write(int connectionId, byte[] data, int length,
        int[] errorCode, String[] errorMessage)
    {
        try
        {
            TCPConnection conn = (TCPConnection) s_conns.elementAt(connectionId);
            if (conn == null)
                throw new IOException(T_NOT_CONNECTED);
            conn.write(data, length);
            // Reports the full requested length because the write either takes every byte or
            // throws; with buffering, the bytes may not yet be on the network.
            return length;
        }
        catch (IOException e)
        {
            errorCode[0] = E_NETWORK_ERROR;
            errorMessage[0] = e.getMessage();
            return 0;
        }
    }

    public void write(byte[] data, int length) throws IOException
    {
        // length must not exceed data's length, or the stream throws before writing.
        m_out.write(data, 0, length);
    }
}
