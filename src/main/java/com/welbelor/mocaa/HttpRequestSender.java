/*
 * Sends one request over a caller-prepared HttpURLConnection on an AsyncTask. The body is
 * encrypted through AesCrypto unless ignoreBodyCrypto is set. The response is read line by line
 * and decrypted the same way, and the result is handed to the RequestCallback from onPostExecute.
 * The background code and onPostExecute share the fields responseCode, responseData and exception.
 * Call setIgnoreBodyCrypto before request, because the background code reads the flag when it
 * encrypts and decrypts.
 */
package com.welbelor.mocaa;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * 스마트폰 플랫폼 내부에서 java.net.HttpURLConnection와
 * 입력받은 자료를 암호화 처리하여 서버로 전달하고, 서버로부터 받은 자료를 복호화 처리하여
 * 콜백 메소드로 전달합니다.
 */
public class HttpRequestSender {

    private static final String tag = MocaaLog.LogModule.MocaaAPI.toString();

    /**
     * Receives the HTTP status, the body text (null if reading failed) and the exception from the
     * attempt, which is null when the attempt succeeded.
     */
    public interface RequestCallback{
        void onRequestResult(int responseCode, String responseData, Exception exception);
    }

    /**
     * Per-request state lives in fields, so an instance serves one request at a time. A second
     * request overwrites the callback and clears the results of the first.
     */
    private RequestCallback callback;
    /**
     * Not reset by request. When both reads of the status fail, it keeps its earlier value, which
     * is 0 for a fresh instance.
     */
    private int responseCode;
    private String responseData;
    private Exception exception;
    /**
     * One flag governs both directions, so a request and its response are either both encrypted or
     * both plain.
     */
    private boolean ignoreBodyCrypto = false;

    private void notifyResult() {
        this.callback.onRequestResult(this.responseCode, this.responseData, this.exception);
    }

    private void logReceivedData(String data) {
        Map<String, String> content = new HashMap<String, String>();
        if(data != null) {
            content.put(">>>>>>>>>>>>>>>>>>>> ReceivedData", data);
        }else {
            content.put(">>>>>>>>>>>>>>>>>>>> ReceivedData", "null");
        }
        MocaaLog.logDebug(tag, content);
    }

    /**
     * Must run before the connection opens, because HttpURLConnection.getRequestProperties throws
     * IllegalStateException once connected. That is why it comes before getOutputStream.
     */
    private void logRequest(HttpURLConnection connection, String sendData) {
        final String serverAddress = connection.getURL().toString();
        final String httpMethod = connection.getRequestMethod();
        Map<String, String> request_header = new HashMap<String, String>(){{
            put("ServerAddress", serverAddress);
            put("HttpMethod", httpMethod);
        }};

        Map<String, List<String>> properties = connection.getRequestProperties();
        Set<String> property_keys = properties.keySet();
        for(String k : property_keys) {
            request_header.put("HttpProperty["+k+"]", TextUtils.join(",", properties.get(k)));
        }
        request_header.put(">>>>>>>>>>>>>>>>>>>> SendData", sendData);

        MocaaLog.logDebug(tag, request_header);
    }

    private byte[] encryptBody(String sendData) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        String data;
        if(this.getIgnoreBodyCrypto()) {
            MocaaLog.logDebug(tag, "Ignored Body Encrypt");
            data = sendData;
        }else {
            MocaaLog.logDebug(tag, "Encrypt HttpBody");
            data = AesCrypto.encryptWithDerivedKey(sendData);
        }

        // Encoding to UTF-8 happens after encryption, so the bytes sent are those of the
        // ciphertext string.
        return data.getBytes("utf-8");
    }

    private String decryptBody(String data) throws KeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, GeneralSecurityException, IOException {
        String ret;
        if(this.getIgnoreBodyCrypto()) {
            MocaaLog.logDebug(tag, "Ignored Body Decrypt");
            ret = data;
        }else {
            MocaaLog.logDebug(tag, "Decrypt HttpBody");
            ret = AesCrypto.decryptWithDerivedKey(data);
        }
        return ret;
    }


    public boolean getIgnoreBodyCrypto() {
        return this.ignoreBodyCrypto;
    }



    /**
     * Returns at once; the outcome arrives later through callback, from onPostExecute.
     */
    public void request(final HttpURLConnection connection, final String sendData, RequestCallback callback) {
        this.callback = callback;
        this.exception = null;

        try {
            AsyncTask<Void, String, String> task = new AsyncTask<Void, String, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String resultStr = null;
                    try {
                        logRequest(connection, sendData);

                        // Opening the output stream connects. The caller must have enabled output
                        // on the connection and set any headers before this point.
                        DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                        dos.write(encryptBody(sendData));
                        dos.flush();

                        // Read before getInputStream, which throws IOException for error statuses
                        // such as 404; the catch below then reads the status again.
                        responseCode = connection.getResponseCode();

                        InputStream is = connection.getInputStream();
                        InputStreamReader isr = new InputStreamReader(is);
                        BufferedReader reader = new BufferedReader(isr);

                        StringBuilder builder = new StringBuilder();
                        String line;
                        // readLine drops line breaks, so a body of "ab\ncd" becomes "abcd" before
                        // it is decrypted.
                        while((line = reader.readLine()) != null) {
                            builder.append(line);
                        }

                        resultStr = builder.toString();
                        // If decryption throws, resultStr still holds the raw body, so the
                        // callback gets that text together with the exception.
                        resultStr = decryptBody(resultStr);

                        dos.close();
                        is.close();
                        isr.close();
                        reader.close();

                    }catch(Exception e) {
                        exception = e;
                        try {
                            responseCode = connection.getResponseCode();
                        }catch(Exception inner_e) {
                        }
                    }
                    return resultStr;
                }

                @Override
                protected void onPostExecute(String s) {
                    // Runs on the main thread after doInBackground, so the callback never runs on
                    // the network thread.
                    logReceivedData(s);
                    responseData = s;
                    notifyResult();
                }
            };
            task.execute();
        }catch(Exception e) {
            // If the task cannot be started, the exception is stored but no callback is made.
            this.exception = e;
        }
    }


    public void setIgnoreBodyCrypto(boolean value) {
        this.ignoreBodyCrypto = value;
    }
}
