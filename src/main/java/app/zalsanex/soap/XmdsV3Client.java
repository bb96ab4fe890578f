package app.zalsanex.soap;

/**
 * Client for XMDS versions 1 to 3. It sends the version 4 requests with v=3; callers treat version
 * 3 apart through getVersion().
 */
public class XmdsV3Client extends XmdsV4Client {
	private final int xmdsVersion = 3;

	public XmdsV3Client(String serverUrl, String serverKey) {
		super(serverUrl, serverKey);
	}

	@Override
	public int getVersion() {
		return xmdsVersion;
	}
}
