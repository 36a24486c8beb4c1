package actionmodle;

import java.io.InputStream;

/**
 * A source of session data: a subclass hands over the stream it is read from.
 */
public abstract class SessionManager {

	protected abstract InputStream getInputStream();
}
