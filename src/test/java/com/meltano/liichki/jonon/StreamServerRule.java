/*
 * Starts the stream server from stubs/stream-server as a child Java process on PORT, then stops
 * it, as a JUnit ExternalResource. before() blocks until the server answers, and it must run
 * before after(), which uses the process it stored; a test may also call both itself as a
 * try/finally pair.
 */
package com.meltano.liichki.jonon;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs the stream-server stand-in (stubs/stream-server) on the port of the app's sample URLs.
 */
public class StreamServerRule extends ExternalResource
{
    /**
     * Both ends get this port: it is passed to the server as its first argument, so the server's
     * own default is not used.
     */
    static final int PORT = Integer.getInteger("stream.port", 8765);
    private Process process;

    @Override
    protected void before() throws Throwable
    {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Launches the .java source file directly with the JVM running the tests; output and
        // errors go together to target/stream-server.log.
        process = new ProcessBuilder(java, "stubs/stream-server/StreamServer.java", String.valueOf(PORT))
                .redirectErrorStream(true).redirectOutput(new File("target/stream-server.log")).start();
        // Polls /7.html every 100 ms for up to 30 s; a connection error or any code but 200 keeps
        // waiting.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100))
        {
            try
            {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + PORT + "/7.html").openConnection();
                if (connection.getResponseCode() == 200)
                    return;
            }
            catch (java.io.IOException e)
            {
                // not listening yet
            }
        }
        throw new IllegalStateException("The stream server did not start");
    }

    @Override
    protected void after()
    {
        process.destroy();
        try
        {
            // Waits for the child to exit; an interrupt is flagged again on the thread rather than
            // thrown, since after() declares no exceptions.
            process.waitFor();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
