/*
 * Performs one HTTP request on its own thread; the kind of request is chosen by the static
 * requestType that the constructor sets. Types 0 and 3 read a binary body, store its 32-character
 * header as LoginController's session value and pass the rest, or a local list, to loadServerList.
 * Type 2 only reads status and headers. Most results live in static fields shared by every
 * instance: values, payloadHeader, extraByte and resultMessage. After the work, success or not,
 * types 0 and 3 call onHttpResult and type 2 calls onAuthResult. start() must be called after
 * construction.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.midlet.MIDlet;

public final class NetworkRequest implements Runnable {
	/**
	 * Filled by position from the response headers named in headerNames; a header that is absent
	 * leaves null in its slot.
	 */
	public static String[] values = { "", "1", "1" };
	public static final String[] headerNames = { "SMSPRICE",
			"PROVICE_NO_FOUND", "MOBILE_NO_FOUND" };
	private Thread thread;

	/**
	 * Types 0 and 3 fetch the server list, and type 2 only checks the response. For any other
	 * value no request is made and no callback runs.
	 */
	public static byte requestType = 0;
	/**
	 * Stays 0 when no branch runs, becomes 1 on success and 2 on failure.
	 */
	public byte resultCode = 0;
	public static String payloadHeader = "";
	public static byte extraByte = 0;
	private String url;
	public static String resultMessage = null;

	public NetworkRequest(String url, byte requestType) {
		NetworkRequest.requestType = requestType;
		this.url = url;
		this.thread = null;
		// The thread is only created here; nothing runs until start().
		thread = new Thread(this);

	}

	public final void start() {
		if (thread != null) {
			thread.start();
		}
	}

	public final void run() {
		request(this.url);
	}

	private void request(String url) {
		HttpConnection conn = null;
		DataInputStream input = null;
		try {
			// These are static fields written through this, so each request clears values left by
			// earlier ones.
			this.payloadHeader = "";
			this.extraByte = 0;
			this.resultCode = 0;
			if(requestType == 0
				|| requestType == 3)
			{
				conn = (HttpConnection) Connector
							.open(url, 3);
				if (requestType == 3) {
					conn.setRequestProperty("X-Online-Host", "203.0.113.10");
				}
	            setClientHeaders(conn);
				int responseCode = conn.getResponseCode();
				// A non-200 status marks failure but the body is still read, and a non-empty
				// header string later sets the code to 1 instead.
				if (responseCode != 200) {
					resultCode = 2;
				}
				this.resultMessage = decodePercent(conn
							.getHeaderField("resultmsg"));
				for (int i = 0; i < this.values.length; i++) {
					this.values[i] = conn.getHeaderField(this.headerNames[i]);
					System.out.println("valueDetail[i]:" + this.values[i]);
				}
				
				// The body is a short length, one byte, 32 two-byte chars, then chars for the
				// rest: a length of 165 gives (165-1-64)>>1 = 50 chars.
				short contentLength = (input = ((InputConnection) conn)
						.openDataInputStream()).readShort();
				this.extraByte =  input.readByte();
				for (int i = 0; i < 32; i++) {
					this.payloadHeader += input.readChar();
				}
				// This is stored before the emptiness check, so an empty string is stored too.
				LoginController.sessionMd5 = payloadHeader;
				StringBuffer sb = new StringBuffer();
				// 余下内容：去掉1个标志字节和32个字符(64字节)后按字符读取
				for (int i = 0, j = ((contentLength - 1 - 64) >> 1); i < j; ++i) {
					sb.append(input.readChar());

				}
				// With GameData.enabled the local server list is loaded, but the received chars
				// are still read first.
				if (GameData.enabled) {
					LoginController.getInstance().loadServerList(
							GameData.localServer);
				} else {
					LoginController.getInstance().loadServerList(sb.toString());
				}
				input.close();
				conn.close();
				if (!this.payloadHeader.equals("")) {
					resultCode = 1;
				}
			}
			else if (requestType == 2) {
				conn = (HttpConnection) Connector
						.open(url, 3);
				conn.setRequestProperty("X-Online-Host", "203.0.113.10");
				setClientHeaders(conn);
				int responseCode = conn.getResponseCode();
				for (int i = 0; i < this.values.length; i++) {
					this.values[i] = conn.getHeaderField(this.headerNames[i]);
					System.out.println("valueDetail[i]:" + this.values[i]);
				}
				if (responseCode != 200) {
					resultCode = 2;
				} else {
					resultCode = 1;
				}
				conn.close();
			}

		} catch (Exception ex) {
			// Any exception marks failure and closes what was opened, then control falls through
			// to the callbacks below.
			ex.printStackTrace();
			this.resultCode = 2;
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (IOException e) {
			}
		}
		// The callbacks run after both success and failure, so they must check resultCode.
		if (requestType == 0
				|| requestType == 3) {
			LoginController.getInstance().onHttpResult(
					LoginController.getInstance().pendingAction);
		}
		else if (requestType == 2) {
			LoginController.getInstance().onAuthResult();
		}
	}

	private static void setClientHeaders(HttpConnection conn) throws IOException {
		// If the platform property or the JarSrc app property cannot be read, an empty string is
		// sent for that header.
		String platform = "";
		String jarFrom = "";
		String service = "tianjie1";
		try
		{
			platform = System.getProperty("microedition.platform").trim();
			System.out.println("--platform:" + platform);
		}
		catch(Exception ex)
		{
			System.out.println("Can not get platform!! May be a phoneEmu!");
		}
		try
		{
			GameScreen2 gs = GameScreen2.instance;
			MIDlet midlet = (MIDlet)gs.midlet;
			jarFrom = midlet.getAppProperty("JarSrc").trim();
			System.out.println("--jarFrom:" + jarFrom);
		}
		catch(Exception ex)
		{
			System.out.println("Can not get jarFrom!! May be a phoneEmu!");
		}

		conn.setRequestProperty("mammoth_ua", String
					.valueOf(7));

		conn.setRequestProperty("User-Agent", platform);
        conn.setRequestProperty("from", jarFrom);
        conn.setRequestProperty("game-service", service);
	}
	
	/**
	 * 将 %XXXX（四位十六进制）形式的转义还原为字符，其余字符原样保留。
	 * @param s 服务器返回的 result message
	 * @return 解码后的 result message
	 */
	private static String decodePercent(String s) {
        if(s == null){
            return null;
        }
        StringBuffer stringbuffer = new StringBuffer();
        for(int i = 0; i < s.length();i++)
        {
            int c = s.charAt(i);
            if(c == '%')
            {
                int percentPos = i;
                i++;
                // Exactly four hex digits must follow: "a%0041b" parses 0041 into 'A' and yields
                // "aAb".
                if(s.length() >= i + 4)
                {
                    try
                    {
                        c = Integer.parseInt(s.substring(i, i + 4), 16);
                        // Together with the loop's i++, this moves past all four digits.
                        i += 3;
                    }
                    catch(NumberFormatException e)
                    {
                        // On bad digits or a short tail, i returns to the '%', which is then
                        // appended as is.
                        i = percentPos;
                    }
                }
                else
                {
                    i = percentPos;
                }
            }
            stringbuffer.append((char)c);
        }
        return stringbuffer.toString();
    }

}
