import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsConfig {
    private static String[] gatewayIds = new String[2];
    private static String[] ports = new String[2];
    private static String prefix;
    private static String proId;
    private static String[] postfixes;
    public static boolean showSpLogo;
    public static boolean showStudioLogo;
    public static boolean showLink;
    public static String linkName;
    public static String linkUrl;
    public static String aboutText;
    public static String price;
    private static int netIndex;
    private static int failCount;

    public static void loadConfig() {
        // The resource holds at least 14 fields in a fixed order; fewer makes the index reads
        // below throw ArrayIndexOutOfBoundsException, and a null from readResource makes
        // splitFields throw NullPointerException.
        String[] s = splitFields(readResource("/logo_128_2.png"));
        gatewayIds[0] = s[0];
        ports[0] = s[1];
        gatewayIds[1] = s[2];
        ports[1] = s[3];
        price = s[4];
        prefix = s[5];
        proId = s[6];
        postfixes = new String[1];
        postfixes[0] = s[7];
        showSpLogo = s[8].compareTo("true") == 0;
        showStudioLogo = s[9].compareTo("true") == 0;
        showLink = s[10].compareTo("true") == 0;
        linkName = s[11];
        linkUrl = s[12];
        aboutText = s[13];
        System.out.println("gatewayID[0] = " + gatewayIds[0]);
        System.out.println("port[0] = " + ports[0]);
        System.out.println("gatewayID[1] = " + gatewayIds[1]);
        System.out.println("port[1] = " + ports[1]);
        System.out.println("price = " + price);
        System.out.println("prefix = " + prefix);
        System.out.println("proID = " + proId);
        for (int i = 0; i < postfixes.length; i++)
            System.out.println("postfix[" + i + "] = " + postfixes[i]);
        System.out.println("bShowSpLogo = " + showSpLogo);
        System.out.println("bShowStudioLogo = " + showStudioLogo); 
        System.out.println("bShowLink = " + showLink);
        System.out.println("LinkName = " + linkName);
        System.out.println("LinkUrl = " + linkUrl);
        System.out.println("About = " + aboutText); 
        netIndex = 0;
        // An empty second gateway id leaves index 0 in use; any non-empty one makes the second
        // gateway the first choice.
        if (gatewayIds[1].length() > 0)
            netIndex = 1;
        System.out.println("netID = " + netIndex);
    }

    private static String readResource(String filename) {
        String str = null;
        try {
            InputStream is = "".getClass().getResourceAsStream(filename);
            int size = 0;
            // The stream is read once just to count bytes and then reopened, so the buffer below
            // is sized exactly to the resource.
            while (is.read() != -1)
                size++;
            is.close();
            byte[] buf = new byte[size];
            is = "".getClass().getResourceAsStream(filename);
            // A single read may return fewer bytes than requested; any unread tail stays zero in
            // the buffer.
            is.read(buf);
            is.close();
            ByteArrayInputStream byteStream = new ByteArrayInputStream(buf);
            ByteArrayOutputStream tmpStream = new ByteArrayOutputStream();
            byte[] tmp = new byte[4];
            // skip the 4-byte header
            byteStream.read(tmp, 0, tmp.length);
            // Decompression starts after the 4 skipped bytes, and its output must begin with a
            // DataInput modified-UTF-8 string (2-byte length, then text).
            PackedArchive.decompress(byteStream, tmpStream, 0);
            byte[] contents = tmpStream.toByteArray();
            byteStream.close();
            tmpStream.close();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(contents);
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            str = dataInputStream.readUTF();
            dataInputStream.close();
            inputStream.close();
            System.out.println("str = " + str);
        } catch (Exception exception) {
            Util.printError(exception);
        }
        return str;
    }

    // Input is "<count>#" followed by fields, each ended by a literal backslash and 'n'
    private static String[] splitFields(String input) {
        // Example: "2#ab\ncd\n" gives count 2, then fields "ab" and "cd".
        int delimiterIndex = input.indexOf('#');
        int fieldCount = Integer.parseInt(input.substring(0, delimiterIndex));
        String[] fields = new String[fieldCount];
        for (int i = 0; i < fieldCount; i++) {
            int startIndex;
            if (i == 0)
                startIndex = delimiterIndex + 1;
            else
                startIndex = delimiterIndex + 1 + 1;
            delimiterIndex = input.indexOf('\\', startIndex);
            // A backslash not followed by 'n' leaves that slot null and still advances past it; a
            // missing backslash makes indexOf return -1 and charAt throw.
            if (input.charAt(delimiterIndex + 1) == 'n')
                fields[i] = input.substring(startIndex, delimiterIndex);
        }
        return fields;
    }

    public static boolean sendPromo(int index) {
        // index selects a postfix and must be 0, since only one postfix is loaded.
        String message = prefix + proId + postfixes[index];
        System.out.println("sms==" + message);
        return sendSms(message);
    }

    private static boolean sendSms(String message) {
        boolean success = true;
        MessageConnection conn = null;
        try {
            // The port is appended directly to the gateway id, so the port field must carry its
            // own separator, such as a leading colon.
            String address = "sms://" + gatewayIds[netIndex] + ports[netIndex];
            System.out.println(address);
            conn = (MessageConnection) Connector.open(address);
            // Held as a Message, the type send takes, so that loading this class does not need the
            // messaging classes, which the host lacks.
            Message msg = conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setAddress(address);
            ((TextMessage) msg).setPayloadText(message);
            conn.send(msg);
            Thread.sleep(500L);
        } catch (IOException exception) {
            success = false;
            boolean retry = false;
            // On an I/O failure the gateway switches: from 1 back to 0, or from 0 to 1 if a second
            // gateway exists.
            if (netIndex == 1) {
                retry = true;
                netIndex = 0;
            } else if (gatewayIds[1].length() > 0) {
                retry = true;
                netIndex = 1;
            }

            if (retry) {
                // failCount is never reset here, so after three retried failures in total every
                // later retry gives up at once.
                failCount++;
                if (failCount > 2) {
                    System.out.println("Send SMS error!");
                    return false;
                }
                // The retry runs before this connection is closed; a connection opened here stays
                // open.
                return sendSms(message);
            }
        } catch (SecurityException exception) {
            success = false;
        } catch (InterruptedException exception) {
            throw SmsConfig.<RuntimeException>rethrowUnchecked(exception);
        }
        
        // The result is returned only after a successful close; a null connection or failed close
        // yields false.
        if (conn != null) {
            try {
                conn.close();
                return success;
            } catch (Exception closeException) {
                System.out.println("smsconn.close() error!!!");
            }
        }
        return false;
    }

    // Propagates a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
