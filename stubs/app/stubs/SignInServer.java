/*
 * Stand-in for the sign-in service that LoginController reaches through ApiClient: an HTTP
 * server on 127.0.0.1 that takes ApiClient's login form and answers the JSON array that
 * LoginController reads, wrapped the way ApiClient unwraps it.
 */
package app.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class SignInServer
{
    public final HttpServer server;
    /** User name to end date. */
    public final Map<String, String> accounts;
    /** The VPN server handed out, as "host:port". */
    public final String vpnServer;
    /** The last form posted. */
    public volatile Map<String, String> lastForm;
    /** When set, sent as the answer instead. */
    public volatile byte[] reply;

    public SignInServer(Map<String, String> accounts, String vpnServer) throws IOException
    {
        this.accounts = accounts;
        this.vpnServer = vpnServer;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::login);
        server.start();
    }

    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/login";
    }

    public void stop()
    {
        server.stop(0);
    }

    public void login(HttpExchange exchange) throws IOException
    {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&"))
        {
            String[] keyValue = pair.split("=", 2);
            form.put(URLDecoder.decode(keyValue[0], "UTF-8"),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        lastForm = form;

        JSONObject answer = new JSONObject();
        try
        {
            String endDate = accounts.get(form.get("username"));
            answer.put("status", endDate != null);
            if (endDate != null)
            {
                answer.put("message", "Welcome");
                answer.put("data", new JSONObject()
                        .put("user_end_date", endDate)
                        .put("serverlist", new JSONObject()
                                .put("server_name", new JSONObject().put("ip", vpnServer))));
            }
            else
            {
                answer.put("message", "Unknown user");
            }
        } catch (JSONException e)
        {
            throw new IOException(e);
        }

        byte[] json = Base64.getEncoder().encode(
                new JSONArray().put(answer).toString().getBytes(StandardCharsets.UTF_8));
        byte[] wrapped = new byte[5 + json.length + 7];
        new Random().nextBytes(wrapped);
        System.arraycopy(json, 0, wrapped, 5, json.length);
        byte[] response = reply != null ? reply : Base64.getEncoder().encode(wrapped);

        exchange.sendResponseHeaders(200, response.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(response);
        }
    }
}
