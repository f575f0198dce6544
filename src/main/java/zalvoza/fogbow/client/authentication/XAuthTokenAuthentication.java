package zalvoza.fogbow.client.authentication;

import cz.cesnet.cloud.occi.api.Authentication;
import cz.cesnet.cloud.occi.api.exception.AuthenticationException;
import cz.cesnet.cloud.occi.api.exception.CommunicationException;
import cz.cesnet.cloud.occi.api.http.auth.HTTPAuthentication;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.http.message.BasicHeader;

/**
 * Sends the token read from a file as the X-Auth-Token header of every request. The file's lines
 * are joined without line breaks, since a header value cannot hold them, and the result is
 * trimmed.
 */
public class XAuthTokenAuthentication extends HTTPAuthentication {

	public static final String IDENTIFIER = "XAuthTokenAuthentication";
	public static final String X_AUTH_TOKEN_HEADER = "X-Auth-Token";

	private String tokenPath;

	public XAuthTokenAuthentication(String tokenPath) {
		this.tokenPath = tokenPath;
	}

	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}

	@Override
	public Authentication getFallback() {
		return null;
	}

	/**
	 * Reads the token when the client connects, so a missing file ends as an
	 * AuthenticationException from the client's constructor.
	 */
	@Override
	public void authenticate() throws CommunicationException {
		try {
			String token = String.join("", Files.readAllLines(Paths.get(tokenPath))).trim();
			getConnection().addHeader(new BasicHeader(X_AUTH_TOKEN_HEADER, token));
		} catch (IOException e) {
			throw new AuthenticationException("Cannot read token file " + tokenPath, e);
		}
		super.authenticate();
	}
}
