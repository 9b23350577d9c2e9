package monitor.architecture.generic.debugger.gdb;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.PushbackReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.architecture.armA9.ArmA9;
import monitor.ui.EventNames;

public class Connection
{
    public static final int DEFAULT_TCP_PORT_NUMBER = 2399;

    private Socket gdbSocket = null;
    private PrintWriter gdbOut;
    private PushbackReader gdbIn;
    private ReentrantLock lock = new ReentrantLock();
    boolean keepListeningForNotifications;
    private boolean resetDetected;

    public boolean connect(int tcpOffset)
    {
        return connect(null, ((GDBDebugger) Globals.gDebuggingSessionManager.getDebugger()).basePortNumber + tcpOffset);
    }

    public static int detectAvailablePort(int basePort, int maxPort)
    {
        for (int i = 0; i < 10; i++)
        {
            Random rand = new Random();
            int portOffset = rand.nextInt(maxPort - basePort);

            ServerSocket socket = null;
            try
            {
                socket = new ServerSocket(basePort + portOffset);
            }
            catch (IOException e)
            {
            }
            finally
            {
                if (socket != null)
                {
                    // Close the port right away and return its offset.
                    try
                    {
                        socket.close();
                    }
                    catch (IOException e)
                    {
                    }

                    return portOffset;
                }
            }
        }

        return -1;
    }

    public boolean connect(String hostName, int tcpPortNum)
    {
        if (isConnected())
            return false;

        resetDetected = false;

        // Connect to the GDB server
        try
        {
            gdbSocket = new Socket(hostName, tcpPortNum);
            gdbOut = new PrintWriter(gdbSocket.getOutputStream());
            gdbIn = new PushbackReader(new InputStreamReader(gdbSocket.getInputStream()));
        }
        catch (UnknownHostException e)
        {
            Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Unknown host '" + hostName + "'. (" + e + ")");
            gdbSocket = null;
            return false;
        }
        catch (IOException e)
        {
            Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Error creating socket (" + hostName + ":" + tcpPortNum + "). (" + e + ")");
            gdbSocket = null;
            return false;
        }

        if (Globals.gProject.getArch() instanceof ArmA9)
        {
            keepListeningForNotifications = true;

            Runnable NotificationPacketListener = new Runnable()
            {
                @Override
                public void run()
                {
                    while (keepListeningForNotifications)
                    {
                        try
                        {
                            Thread.sleep(100);

                            if (lock.tryLock())
                            {
                                if (!keepListeningForNotifications)
                                {
                                    lock.unlock();
                                    return;
                                }

                                if (!gdbIn.ready())
                                {
                                    lock.unlock();
                                    continue;
                                }
                                try
                                {
                                    int ch = gdbIn.read();
                                    if ((char) ch == '%')
                                    {
                                        String notification = "";
                                        while ((ch = gdbIn.read()) != -1 && (char) ch != '#')
                                        {
                                            notification += (char) ch;
                                        }

                                        // Stream ended before the checksum marker; reply with a NAK.
                                        if (ch == -1)
                                        {
                                            gdbOut.print('-');
                                            gdbOut.flush();
                                            lock.unlock();
                                            continue;
                                        }

                                        // Read the checksum from the server
                                        String checksumStr = "" + (char) gdbIn.read() + (char) gdbIn.read();
                                        int checksum = Util.hexToInt(checksumStr);

                                        if (computeChecksum(notification) != checksum)
                                        {
                                            gdbOut.print('-');
                                            gdbOut.flush();
                                            lock.unlock();
                                            continue;
                                        }

                                        handleNotification(notification);

                                        Logger.log(DebuggerOutput.RESPONSE, "-> " + notification);
                                    }
                                    else if ((char) ch == '$')
                                    {
                                        gdbIn.unread(ch);
                                    }
                                }
                                catch (IOException e)
                                {
                                    Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Error reading response from GDB 1. (" + e + ")");
                                }
                                lock.unlock();
                            }
                        }
                        catch (Exception e)
                        {
                            if (lock.isHeldByCurrentThread())
                            {
                                lock.unlock();
                            }
                            Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Error handling notification from GDB. (" + e + ")");
                        }
                    }
                }
            };

            new Thread(NotificationPacketListener).start();
        }

        Logger.log(DebuggerOutput.INFO, "Connection established to GDB server at " + ((hostName == null) ? "localhost" : hostName) + ":" + tcpPortNum);

        return true;
    }

    public void disconnect()
    {
        if (isConnected())
        {
            keepListeningForNotifications = false;

            try
            {
                if (isBusy())
                {
                    sendCtrlC();
                }

                try
                {
                    sendCommand("D", false, false);
                }
                catch (Exception e)
                {
                }

                gdbIn.close();
                gdbOut.close();
                gdbSocket.close();
            }
            catch (Exception e)
            {
            }
            Logger.log(DebuggerOutput.INFO, "GDB server connection terminated.");
        }
        gdbSocket = null;
    }

    public boolean isConnected()
    {
        return gdbSocket != null;
    }

    public boolean isBusy()
    {
        return lock.isLocked();
    }

    public void sendCtrlC()
    {
        gdbOut.print('\u0003');
        gdbOut.flush();
    }

    public String sendCommand(String command) throws ConnectionBusyException
    {
        try
        {
            return sendCommand(command, true, true);
        }
        catch (InterruptedException ex)
        {
        }

        return null;
    }

    public String sendCommand(String command, boolean checkAck, boolean waitResponse) throws ConnectionBusyException, InterruptedException
    {
        int checksum = computeChecksum(command);
        String packet = "$" + command + "#" + Util.intToHex(checksum, 2);

        for (int resend = 0; resend < 3; resend++)
        {
            // Wait for exclusive access to GDB server connection
            if (!lock.tryLock(1000, TimeUnit.MILLISECONDS))
            {
                throw new ConnectionBusyException();
            }

            // Send the command to the GDB server
            gdbOut.print(packet);
            gdbOut.flush();

            Logger.log(DebuggerOutput.COMMAND, "<- " + packet + ((resend == 0) ? "" : (" (attempt #" + (resend + 1) + ")")));

            if (!checkAck)
            {
                lock.unlock();
                String response = waitResponse ? receiveResponse() : "+";
                return response;
            }

            try
            {
                int ch = gdbIn.read();
                if ((char) ch != '+')
                {
                    lock.unlock();
                    continue;
                }

                lock.unlock();
                String response = waitResponse ? receiveResponse() : "+";
                return response;
            }
            catch (IOException e)
            {
                lock.unlock();
                Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Error reading response from GDB 2. (" + e + ")");
                return null;
            }
        }

        return null;
    }

    private void handleNotification(String notification)
    {
        if (notification.startsWith("SYSTEMRESET"))
        {
            resetDetected = true;
            Logger.info("INFO: System reset detected.");
            Logger.info("To restart the debugging session, reconfigure\n" + "the HPS by selecting \"Actions -> Configure HPS...\"\n" + "then reload your program.");
            Globals.gUIManager.getUserInterface().handleDbgEvent(EventNames.EVENT_DBG_END_SESSION, null);
        }
        else if (notification.startsWith("shout"))
        {
            int colonIndex = notification.indexOf(':');
            char outputData[] = notification.substring(colonIndex + 1).toCharArray();

            for (char c : outputData)
            {
                Globals.gDebuggingSessionManager.getDebugger().getTerminal().getInputQueue().add(c);
            }
        }
        else if (notification.startsWith("shin"))
        {
            Runnable userInputThread = new Runnable()
            {
                @Override
                public void run()
                {
                    String userInputPacket = "";
                    while (keepListeningForNotifications)
                    {
                        while (Globals.gDebuggingSessionManager.getDebugger().getTerminal().getOutputQueue().isEmpty())
                        {
                            try
                            {
                                Thread.sleep(100);
                            }
                            catch (InterruptedException e)
                            {
                            }
                        }

                        char c = Globals.gDebuggingSessionManager.getDebugger().getTerminal().getOutputQueue().remove();
                        userInputPacket += c;

                        if (c == '\n')
                        {
                            break;
                        }
                    }

                    if (!keepListeningForNotifications)
                    {
                        return;
                    }

                    userInputPacket = "w" + String.format("%x", userInputPacket.length()) + ":" + userInputPacket;
                    int checksum = computeChecksum(userInputPacket);
                    userInputPacket = "$" + userInputPacket + "#" + Util.intToHex(checksum, 2);

                    // Wait for exclusive access to GDB server connection
                    try
                    {
                        if (lock.tryLock(1000, TimeUnit.MILLISECONDS))
                        {
                            // Send the command to the GDB server
                            gdbOut.print(userInputPacket);
                            gdbOut.flush();

                            Logger.log(DebuggerOutput.COMMAND, "<- " + userInputPacket);

                            String response = receiveResponse();
                            if (!"OK".equals(response))
                            {
                                Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Error writing to program's stdin via semihosting.");
                            }

                            lock.unlock();
                        }
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            };

            new Thread(userInputThread).start();
        }
    }

    private String receiveResponse()
    {
        // Only malformed packets count as retries; waiting for data does not
        int retry = 0;
        while (retry < 3)
        {
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
            }

            if (lock.tryLock())
            {
                try
                {
                    if (!gdbIn.ready())
                    {
                        lock.unlock();
                        continue;
                    }

                    int ch_i = gdbIn.read();

                    if ((char) ch_i == '%')
                    {
                        gdbIn.unread(ch_i);
                        lock.unlock();
                        continue;
                    }

                    if ((char) ch_i == '+')
                    {
                        lock.unlock();
                        continue;
                    }
                    else if ((char) ch_i != '$')
                    {
                        gdbOut.print('-');
                        gdbOut.flush();
                        retry++;
                        lock.unlock();
                        continue;
                    }

                    String response = "";
                    while (((ch_i = gdbIn.read()) != -1) && ((char) ch_i != '#'))
                    {
                        response += (char) ch_i;
                    }

                    // Stream ended before the checksum marker; reply with a NAK.
                    if (ch_i == -1)
                    {
                        gdbOut.print('-');
                        gdbOut.flush();
                        retry++;
                        lock.unlock();
                        continue;
                    }

                    // Read the checksum from the server
                    String checksumStr = "" + (char) gdbIn.read() + (char) gdbIn.read();
                    int checksum = Util.hexToInt(checksumStr);

                    if (computeChecksum(response) != checksum)
                    {
                        gdbOut.print('-');
                        gdbOut.flush();
                        retry++;
                        lock.unlock();
                        continue;
                    }

                    Logger.log(DebuggerOutput.RESPONSE, "-> " + response);
                    lock.unlock();
                    return response;
                }
                catch (IOException e)
                {
                    if (!resetDetected)
                        Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Error reading response from GDB 3. (" + e + ")");
                    lock.unlock();
                    return null;
                }
            }
        }

        return null;
    }

    private int computeChecksum(String data)
    {
        int sum = 0;
        for (int i = 0; i < data.length(); i++)
        {
            sum += data.charAt(i);
        }

        return (sum & 0xff);
    }
}
