/*
 * Reads the entire response body, taken from the stream that Response supplies, into one string
 * during construction, so the text is ready before parse, which does nothing, is called.
 */
package com.garsavex.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;

/**
 * Response class based on a simple text response.
 */
public class TextResponse extends Response {

    private final String mText;

    <T extends Response> TextResponse(Request<T> originalRequest, HttpResponse httpResponse, Exception networkException) {
        super(originalRequest, httpResponse, networkException);

        //Read the raw text data from the response.
        final BufferedReader reader = new BufferedReader(new InputStreamReader(getStream()));

        try {
            final StringBuilder sb = new StringBuilder();

            String line;
            // Counts the lines read so a separator goes only between lines: "a" and "b" become
            // "a\nb", dropping the original line endings and any trailing newline.
            int i = 0;
            try {
                while ((line = reader.readLine()) != null) {
                    if (i > 0) {
                        sb.append("\n");
                    }
                    sb.append(line);
                    i++;
                }
            } catch (IOException e) {
                // A read failure escapes the constructor unchecked, and the finally block still
                // closes the reader.
                throw new RuntimeException(e);
            }

            mText = sb.toString();

        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void parse() {
        //No parsing is requested.
    }

    /** @return The text data, if available. */
    public String getText() { return mText; }
}
