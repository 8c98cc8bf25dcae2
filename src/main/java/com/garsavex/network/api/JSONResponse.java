/*
 * Base class for responses whose body is read as text. It offers a helper that reads a stream into
 * one string and a success check on a protected flag that subclasses may set.
 */
package com.garsavex.network.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;

public abstract class JSONResponse extends APIResponse {

    /**
     * isSuccessful is true only when this equals exactly 1, and it stays 0 unless a subclass
     * assigns it.
     */
    protected int mSuccess = 0;

    protected JSONResponse(APIRequest<? extends APIResponse> request, HttpResponse response, Exception exception) {
        super(request, response, exception);
    }

    protected String convertStreamToString(InputStream is) {
        // No charset is given, so the platform default is used.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // Each line gets "\n" appended, so "\r\n" endings become "\n" and non-empty output
                // always ends with a newline.
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed whether or not reading failed; after a read error, the text
            // read so far is returned.
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public boolean isSuccessful() {
        return mSuccess == 1;
    }
}
