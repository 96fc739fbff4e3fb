import java.io.IOException;

import oracle.plsql.net.TCPConnection;

/**
 * Plays the database's part, which no machine here has: calls the public static methods of
 * TCPConnection as the database does, with one-element arrays as out parameters. Sends standard
 * input to HOST PORT and copies the reply to standard output.
 */
public class Example
{
    private static final int E_END_OF_INPUT = -20001;

    public static void main(String[] args) throws IOException
    {
        int[] errorCode = new int[1];
        String[] errorMessage = new String[1];
        String[] localHost = new String[1];
        int[] localPort = { -1 };
        int id = TCPConnection.connect(args[0], Integer.parseInt(args[1]),
            localHost, localPort, 0, 4096, errorCode, errorMessage);
        if (id == -1)
        {
            System.err.println(errorCode[0] + " " + errorMessage[0]);
            System.exit(1);
        }
        System.err.println("connection " + id + " from " + localHost[0] + ":"
            + localPort[0]);

        // Send all of standard input, then push out what the buffer holds.
        byte[] b = new byte[4096];
        int n;
        while (errorCode[0] == 0 && (n = System.in.read(b)) != -1)
            TCPConnection.write(id, b, n, errorCode, errorMessage);
        if (errorCode[0] == 0)
            TCPConnection.flush(id, errorCode, errorMessage);

        // Copy the reply until end of input.
        byte[][] data = new byte[1][];
        while (errorCode[0] == 0)
        {
            n = TCPConnection.read(id, data, b.length, errorCode, errorMessage);
            if (n > 0)
                System.out.write(data[0], 0, n);
        }
        System.out.flush();
        if (errorCode[0] != E_END_OF_INPUT)
            System.err.println(errorCode[0] + " " + errorMessage[0]);

        TCPConnection.disconnect(id, errorCode, errorMessage);
    }
}
