/*
 * Stand-in for the content server, for the tests and the example only: Jetty's ResourceHandler
 * serves a folder on 127.0.0.1 (Range requests included). It records each request's path and
 * Range header, and can hold each request back for a while so that a test sees the dialogs. A
 * path put in refusals is answered with status 450 and the JSON error body that carries its message.
 */
package stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.resource.ResourceFactory;

public final class ContentServer {
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    public volatile long delayMillis = 0;
    public final Map<String, String> refusals = new ConcurrentHashMap<String, String>();

    private final Server server = new Server();
    private final ServerConnector connector = new ServerConnector(server);

    public ContentServer(File root) throws Exception {
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        server.addConnector(connector);
        ResourceHandler files = new ResourceHandler();
        files.setBaseResource(ResourceFactory.of(server).newResource(root.toPath()));
        files.setDirAllowed(false);
        server.setHandler(new Handler.Wrapper(files) {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                requests.add(request.getHttpURI().getPath() + " " + request.getHeaders().get("Range"));
                Thread.sleep(delayMillis);
                String refusal = refusals.get(request.getHttpURI().getPath());
                if (refusal != null) {
                    response.setStatus(450);
                    response.write(true, ByteBuffer.wrap(("{\"error\":{\"message\":\"" + refusal + "\"}}")
                            .getBytes(StandardCharsets.UTF_8)), callback);
                    return true;
                }
                return super.handle(request, response, callback);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + connector.getLocalPort() + "/" + path;
    }

    public void stop() throws Exception {
        server.stop();
    }
}
