package it.galsatia.redbitsdk;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.HttpContext;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-side stand-in for the game's servers: answers the code's own HTTP requests with the body a
 * test registers for the URL (without its query); an unknown URL fails as an unresolved host.
 */
@Implements(className = "org.apache.http.impl.client.DefaultRequestDirector", isInAndroidSdk = false)
public class GameServer {

	private static final Map<String, byte[]> bodies = new HashMap<>();
	static final List<String> requests = new ArrayList<>();

	static void answer(String url, String body) {
		// String bodies become bytes in the platform's default charset.
		bodies.put(url, body.getBytes());
	}

	static void answer(String url, byte[] body) {
		bodies.put(url, body);
	}

	static void reset() {
		bodies.clear();
		requests.clear();
	}

	@Implementation
	protected HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
		String url = request.getRequestLine().getUri();
		requests.add(url);
		// Matched on the URL before "?", so one answer serves any query string. The full URL,
		// query included, is what gets recorded.
		byte[] body = bodies.get(url.split("\\?")[0]);
		// An unregistered URL throws as an unresolved host, so the code under test sees a network
		// failure.
		if (body == null) throw new UnknownHostException(target.getHostName());
		// A registered URL always gets 200 OK with the registered bytes.
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		response.setEntity(new ByteArrayEntity(body));
		return response;
	}
}
