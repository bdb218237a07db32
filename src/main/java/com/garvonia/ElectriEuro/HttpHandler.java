package com.garvonia.ElectriEuro;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches an answer of the price service. The system property ree.api, when set (for example
 * http://127.0.0.1:8088), sends the request to that origin in place of Red Eléctrica's.
 */
public class HttpHandler {

    private static final String REE = "https://apidatos.ree.es";

    /**
     * Returns the body of the answer, or null when the request fails (a status other than 200, or
     * an I/O error).
     */
    public String GetHTTPData(String url) {
        String api = System.getProperty("ree.api");
        if (api != null && url.startsWith(REE)) {
            url = api + url.substring(REE.length());
        }
        HttpURLConnection connexio = null;
        try {
            connexio = (HttpURLConnection) new URL(url).openConnection();
            // This sends the request; any status but 200, such as the 400 or 404 of a bad query,
            // returns null before the body is read.
            if (connexio.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            StringBuilder resposta = new StringBuilder();
            BufferedReader lector = new BufferedReader(new InputStreamReader(connexio.getInputStream(), StandardCharsets.UTF_8));
            String linia;
            while ((linia = lector.readLine()) != null) {
                // readLine drops line ends, so each line gets '\n' back and the result always ends
                // with one.
                resposta.append(linia).append('\n');
            }
            lector.close();
            return resposta.toString();
        }
        catch (IOException e) {
            return null;
        }
        finally {
            // Runs on the early returns too.
            if (connexio != null)
                connexio.disconnect();
        }
    }
}
