/*
 * Runs HTTP requests for a blocking caller. Each request is handed to a Downloader thread, and the
 * caller waits on a latch with a timeout before flattening the outcome into a String array. Query
 * parameters, headers and options all arrive as flat name/value arrays; the options
 * "connectionTimeout" and "readTimeout", in seconds, set both the caller's wait and the connection
 * limits. Pending downloaders sit in a shared static list, locked on itself, so terminateAll can
 * disconnect every request in flight. The worker stores the status, headers and body in its own
 * fields, and the caller reads them once the wait ends, whether or not the worker has finished.
 */
package com.midara.http;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class HTTPModule
{
    private static final String TAG = "HTTP Module";

    /**
     * Holds each Downloader from just before it starts until its caller stops waiting. Every
     * access locks on the list itself.
     */
    public static ArrayList<Downloader> downloaders = new ArrayList<Downloader>();

    public static boolean DEBUG = false;

    /**
     * Blocks the calling thread until the worker counts down the latch or the timeout passes. type
     * selects the method: 0 GET, 1 POST, 2 HEAD. params, headers and requestParams must be
     * non-null and of even length, since the loops read index i+1.
     */
    public static String [] doHttpsRequest(final String endpoint,
                                              final String location,
                                              final String protocol,
                                              final String [] params,
                                              final String [] headers,
                                              final String [] requestParams,
                                              final byte [] postPayload,
                                              final int type) {
        log ("doHttps: " + endpoint + " " + location + ", type: " + type);

        final CountDownLatch latch = new CountDownLatch(1);
        // seconds: 60 plus 10 per KiB of payload
        long timeout = 60 + ((postPayload != null) ? (postPayload.length /1024) * 10 : 0);

        final Downloader downloader = new Downloader(latch, endpoint, location, protocol, params, headers, requestParams, postPayload, type);
        final HashMap<String, String> reqParams = downloader.getRequestParams();
        // The option replaces the computed wait entirely. For example, a 5000 byte payload gives
        // 60 + (5000/1024 = 4) * 10 = 100 s, but connectionTimeout "30" makes the wait 30 s. A
        // non-numeric value throws NumberFormatException here, before the thread starts.
        if (reqParams.containsKey("connectionTimeout"))
            timeout = Long.parseLong(reqParams.get("connectionTimeout"));

        log ("doHttps: latch timeout: " + timeout);

        synchronized (downloaders) {
            log ("doHttps: pendings " + downloaders.size());
            // Added before start, so terminateAll can already reach the request while it connects.
            downloaders.add(downloader);
        }
        downloader.start();

        try {
            long start = System.nanoTime();
            long timeoutInMs = timeout * 1000;
            // The boolean that await returns is ignored; the elapsed time measured around the call
            // decides the timeout log below.
            latch.await(timeoutInMs, TimeUnit.MILLISECONDS);
            long end = System.nanoTime()-start;

            log ("doHttps: latch.await finished in " + end / 1000000 + " of " + timeoutInMs + " milisecs.");

            // end is in nanoseconds, so the limit is timeout * 1e9; for example, 100 s means
            // 100000000000 ns. responseCode starts at 404, so it counts as non-2xx whenever the
            // worker never received a status.
            if (end >= timeout * 1000000000 || downloader.responseCode.get() / 100 != 2) {
                log ("doHttps: Error due to timeout or processing error: " + downloader.responseCode.get());
            }
            // Disconnecting from the caller's thread unblocks a worker that is still waiting on
            // the network. The worker also calls terminate in its own finally block.
            downloader.terminate();
        } catch (InterruptedException e) {
        }
        log ("doHttps: finished waiting");

        synchronized (downloaders) {
            // Removed whatever the outcome, so the list holds only requests that are still being
            // waited on.
            downloaders.remove(downloader);
            log ("doHttps: remaining pendings " + downloaders.size());
        }

        // These can be read while a late worker is still running; the atomics make the latest
        // stored value visible across threads.
        int responseCode = downloader.responseCode.get();
        String responseString = downloader.response.get();

        boolean isEmpty = (responseString == null);
        log ("doHttps: " + responseCode + " " + (isEmpty ? "" : responseString));
        // If encoding throws, payload keeps this single null element, and the result begins with
        // one null instead of three fields.
        String[] payload = new String[1];

        try{
            // If the worker has not finished, this is still the initial empty stream, which gives
            // "0" and "". A 2-byte body "hi" gives "2" and "aGk=".
            byte [] binary = downloader.responseBinary.toByteArray();
            String base64 = Base64.encodeToString(binary, Base64.NO_WRAP);
            int byteLen = binary.length;
            log("byte array length: " + byteLen + ", as string len: " + Integer.toString(byteLen));
            payload = new String[]{Integer.toString(responseCode), Integer.toString(byteLen), base64};
        }catch (Exception e){
            log("[ERROR] Something went wrong");
        }

        // result layout: code, body length, base64 body, then header name/value pairs
        // Locked, as a late worker thread may still be adding pairs.
        String [] responseHeader;
        synchronized (downloader.responseHeader) {
            responseHeader = downloader.responseHeader.toArray(new String[0]);
        }
        // For example, the 3 payload fields plus header pairs ["content-type", "text/html "] give
        // a 5-element array.
        String[] result = Arrays.copyOf(payload, payload.length + responseHeader.length);
        System.arraycopy(responseHeader, 0, result, payload.length, responseHeader.length);

        for (String elem : result) {
            log ("doHttps: elem: " + elem);
        }
        return result;
    }

    /**
     * Disconnects every pending request without removing any. Each worker then fails its blocked
     * I/O and counts down its latch, so its waiting caller wakes and removes its own entry.
     */
    public static void terminateAll() {
        log ("terminate all");

        if (downloaders != null) {
            synchronized (downloaders) {
                for (Downloader downloader : downloaders) {
                    downloader.terminate();
                }
            }
        }
        log ("terminate all done!");
    }

    public static void resetDownloaders() {
        log ("reset downloaders");
        // Empties the list under its lock, so the Downloaders that were in it can no longer be
        // reached through terminateAll.
        synchronized (downloaders) {
            // Callers whose entries were cleared still call remove later; ArrayList.remove on a
            // missing element simply returns false.
            downloaders.clear();
        }
    }

    private static void log (String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Runs one request per thread. Its public fields are the channel the caller reads the results
     * from, and run counts down the latch once at the end, even after an exception.
     */
    private static class Downloader extends Thread {
        public CountDownLatch latch;
        public String endpoint;
        public String location;
        public String protocol;
        public String [] params;
        public String [] headers;
        public String [] requestParams;
        public byte [] postPayload;
        public int requestType;

        /**
         * Keeps 404 whenever no status line is received, for example when the connection fails or
         * the caller stops waiting first.
         */
        public AtomicInteger responseCode = new AtomicInteger(404);
        public AtomicReference<String> response = new AtomicReference<String>();
        /**
         * Replaced by a new stream only after the whole body has been read, so a caller that stops
         * waiting early sees this empty stream, never a partial body.
         */
        public ByteArrayOutputStream responseBinary = new ByteArrayOutputStream();
        public InputStream in;
        public OutputStream os;
        public HttpURLConnection con = null;
        /**
         * Alternates a lower-cased header name with its values, each followed by a space. Locked
         * on itself because the caller may copy it while this thread is still appending.
         */
        public ArrayList<String> responseHeader = new ArrayList<String>();

        public Downloader(CountDownLatch latch,
                          String endpoint,
                          String location,
                          String protocol,
                          String [] params,
                          String [] headers,
                          String [] requestParams,
                          byte [] postPayload,
                          int requestType) {
            this.latch = latch;
            this.endpoint = endpoint;
            this.location = location;
            this.protocol = protocol;
            this.params = params;
            this.headers = headers;
            this.requestParams = requestParams;
            this.postPayload = postPayload;
            this.requestType = requestType;
        }

        @Override
        public void run() {
            try {
                log ("Downloader: run " + endpoint + " " + location);
                URL url = makeUrl();
                log ("Downloader: : url is " + url.toString());
                con = (HttpURLConnection)url.openConnection();

                // Defaults are 60 s to connect and 10 s to read, in milliseconds. The options
                // below replace them with values given in seconds, so readTimeout "5" becomes 5000
                // ms.
                con.setConnectTimeout(60000);
                con.setReadTimeout(10000);
                final HashMap<String, String> reqParams = getRequestParams();
                if (reqParams.containsKey("connectionTimeout")) {
                    int value = Integer.parseInt(reqParams.get("connectionTimeout"));
                    con.setConnectTimeout(value * 1000);
                }
                if (reqParams.containsKey("readTimeout")) {
                    int value = Integer.parseInt(reqParams.get("readTimeout"));
                    con.setReadTimeout(value * 1000);
                }

                log ("Downloader: connectionTimeout = " + con.getConnectTimeout());
                log ("Downloader: readTimeout = " + con.getReadTimeout());

                // Set before anything opens the connection, since HttpURLConnection rejects
                // setRequestMethod once connected. Any other type keeps the default GET.
                if(requestType == 0)
                    con.setRequestMethod("GET");
                else if(requestType == 1)
                    con.setRequestMethod("POST");
                else if(requestType == 2)
                    con.setRequestMethod("HEAD");

                fillHeaders(con);

                if (postPayload != null) {
                    log ("Downloader: post payload size is " + postPayload.length);
                    con.setDoOutput(true);
                    // getOutputStream opens the connection itself, so for payload requests the
                    // connect() below does nothing further.
                    os = con.getOutputStream();
                    os.write(postPayload);
                    os.close();
                    os = null;
                } else {
                    log ("Downloader: no payload");
                }

                long tConnect = System.nanoTime();
                con.connect();
                int code = con.getResponseCode();
                // Stored before the body is opened, which throws for a code outside 2xx.
                responseCode.set(code);
                log ("Downloader: connection time: " + (System.nanoTime() - tConnect) / 1000000);

                // getHeaderFields lists the status line under a null key, which the check skips. A
                // header with values "a=1" and "b=2" is stored as the pair "name", "a=1 b=2 ".
                Map<String, List<String>> map = con.getHeaderFields();
                for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                    String values = "";
                    for (String value : entry.getValue()) {
                        values += value + " ";
                    }
                    if (entry.getKey() != null && !entry.getKey().isEmpty()) {
                        synchronized (responseHeader) {
                            responseHeader.add(entry.getKey().toLowerCase());
                            responseHeader.add(values);
                        }
                    }
                }

                in = con.getInputStream();
                responseBinary = readBinary(in);

                log ("Downloader: reading time: " + (System.nanoTime() - tConnect) / 1000000);

                log ("Downloader: return code " + responseCode);

                log ("Downloader: paylod length: " + responseBinary.size());

                log ("Downloader: done");

            } catch(Exception ex) {
                log ("Downloader: ERROR: " + ex.getMessage());
                ex.printStackTrace();
            } finally {
                // Runs on every path, so the connection and streams are closed before the latch
                // releases the caller.
                terminate();
            }
            // Placed after the try/finally, so the caller is released even when run caught an
            // exception.
            latch.countDown();
        }

        public void terminate() {
            log ("Downloader: terminating ");

            // Can run on the worker and the caller at the same time. Each close swallows its
            // exception, so closing a stream that is already closed does not propagate.
            if (con != null) {
                con.disconnect();
                con = null;
            }

            if (os != null) {
                try {
                    os.close();
                } catch (Exception ex) {
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }
        }

        private URL makeUrl() throws Exception {
            Uri.Builder uriBuilder = new Uri.Builder();

            // Scheme comes from protocol, the authority from endpoint and the path from location,
            // and the last two are taken as already encoded. appendQueryParameter encodes each
            // name and value, so ["k","v w"] adds k=v%20w.
            uriBuilder.scheme(protocol).encodedAuthority(endpoint).appendEncodedPath(location);
            for (int i = 0; i < params.length; i += 2) {
                uriBuilder.appendQueryParameter(params[i], params[i + 1]);
            }
            return new URL(uriBuilder.build().toString());
        }

        private void fillHeaders(HttpURLConnection con) {
            for (int i = 0; i < this.headers.length; i += 2) {
                con.setRequestProperty(this.headers[i], this.headers[i+1]);
            }
        }

        /**
         * A later duplicate key overwrites an earlier one, so
         * ["readTimeout","5","readTimeout","8"] gives 8. Both doHttpsRequest and run build this
         * map separately from the same array.
         */
        public HashMap<String, String> getRequestParams() {
            final HashMap<String, String> reqParams = new HashMap<String, String>();
            for (int i = 0; i < this.requestParams.length; i += 2) {
               reqParams.put(this.requestParams[i], this.requestParams[i+1]);
            }
            return reqParams;
        }

        private String read(InputStream in) throws Exception {

            byte[] contents = new byte[128];
            int bytesRead = 0;
            StringBuilder resultStr = new StringBuilder();
            while ((bytesRead = in.read(contents)) >= 0) {
                resultStr.append(new String(contents, 0, bytesRead));
            }
            return resultStr.toString();
        }

        private ByteArrayOutputStream readBinary(InputStream in) throws Exception{
            byte[] contents = new byte[128];
            int bytesRead = 0;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Loops until read returns -1 and copies only bytesRead bytes of each 128-byte chunk,
            // so the unfilled tail of the buffer is never written.
            while ((bytesRead = in.read(contents)) >= 0) {
                out.write(contents, 0, bytesRead);
            }
            return out;
        }
    }
}
