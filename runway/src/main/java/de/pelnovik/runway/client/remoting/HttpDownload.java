/*
 * Carries what one HTTP download needs: the target address, a hook that adds to the request
 * builder, a response handler and an error consumer, all fixed at construction. It also records
 * the constructing thread's stack trace.
 */
package de.pelnovik.runway.client.remoting;

import de.pelnovik.runway.model.RunwayApp;

import java.io.InputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.function.Consumer;

public final class HttpDownload {
	final RunwayApp runwayApp;
	final String url;
	final Consumer<HttpRequest.Builder> requestEnricher;
	final HttpResponseFunction responseFunction;
	final Consumer<Exception> onError;
	final StackTraceElement[] stackTrace;

	public HttpDownload(RunwayApp runwayApp,
						String url,
						Consumer<HttpRequest.Builder> requestEnricher,
						HttpResponseFunction responseFunction,
						Consumer<Exception> onError) {
		this.runwayApp = runwayApp;
		this.url = url;
		this.requestEnricher = requestEnricher;
		this.responseFunction = responseFunction;
		this.onError = onError;
		// Captured here, while still on the caller's thread, so the trace shows the call site that
		// created the download. Any thread that later handles it sees that call site, not its own
		// stack.
		this.stackTrace = Thread.currentThread().getStackTrace();
	}

	public interface HttpResponseFunction {
		boolean workOnHttpResponse(HttpResponse<InputStream> incomingResponse, boolean retryAllowed);
	}
}
