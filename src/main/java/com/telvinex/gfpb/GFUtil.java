/*
 * Static helpers for storing a string DES-encrypted as Base64 text in a file and reading it back,
 * and for POSTing a body on a new thread. Request outcomes are reported to a Handler as a Message
 * whose Bundle holds kind (1 success, 2 failure), the caller's caseType and sometimes a Message
 * text. A successfully parsed JSON body is left in the shared static retTemp for the receiver to
 * read.
 */
package com.telvinex.gfpb;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONObject;

public class GFUtil {
    private static String TAG = "GFUtil";
    /**
     * Overwritten by every response that parses, whether or not it has "result". A handler reading
     * it after a kind 1 message sees the latest parse, which may belong to a later request.
     */
    public static JSONObject retTemp;

    /**
     * Returns the decrypted text, or null after logging on any error, including a missing file, a
     * bad key or bad padding. ivparams is not read.
     */
    public static String FileDataRead(File path, String szDESKey, String ivparams, String fileName) {
        String retv = null;
        try {
            File myFile = new File(path, fileName);
            FileInputStream s = new FileInputStream(myFile);
            // At most 3000 bytes are taken, from a single read call. An empty file returns -1
            // here, the decode then throws, and the method returns null.
            byte[] sensitiveData = new byte[3000];
            int len = s.read(sensitiveData);
            s.close();
            // DESKeySpec uses the first 8 bytes of the key string's default-charset bytes. Fewer
            // than 8 bytes throws, so the method returns null.
            DESKeySpec keySpec = new DESKeySpec(szDESKey.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);
            // "DES" with no mode or padding uses the provider's default transformation;
            // FileDataSave uses the same string, so the two stay compatible.
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] codedata = Base64.decode(sensitiveData, 0, len, Base64.DEFAULT);
            byte[] data = cipher.doFinal(codedata);
            retv = new String(data);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return retv;
    }

    /**
     * Unlike FileDataRead, this returns null on success and the exception text on failure. Missing
     * parent directories are created first.
     */
    public static String FileDataSave(File path, String szDESKey, String ivparams, String fileName, String inputdata) {
        String result = null;
        try {
            if (!path.exists()) path.mkdirs();
            File myFile = new File(path, fileName);
            FileOutputStream out = new FileOutputStream(myFile);
            DESKeySpec keySpec = new DESKeySpec(szDESKey.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] dpsw = cipher.doFinal(inputdata.getBytes());
            // Base64.DEFAULT inserts line breaks, which the DEFAULT decode in FileDataRead
            // accepts.
            out.write(Base64.encode(dpsw, Base64.DEFAULT));
            out.flush();
            out.close();
        } catch (Exception e) {
            result = e.toString();
        }
        return result;
    }

    /**
     * Returns at once; the request runs on a new thread. caseType is echoed in every message so
     * one handler can serve several request kinds. With a null handler the request still runs but
     * nothing is reported.
     */
    public static void makeRequestToServer(final Handler rethandle, final String targetUrl, final String content, final int caseType) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                Bundle data = new Bundle();
                try {
                    URL url = new URL(targetUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("Accept-Charset", "UTF-8");
                    conn.setRequestProperty("contentType", "UTF-8");
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.connect();
                    conn.getOutputStream().write(content.getBytes("utf-8"));
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"), 8);

                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        conn.getInputStream().close();
                        conn.disconnect();

                        String s = sb.toString();
                        // Drops a leading UTF-8 byte-order mark so it is not part of the text cut
                        // below.
                        if (s != null && s.startsWith("\uFEFF")) {
                            s = s.substring(1);
                        }

                        // Keeps the text from the first '{' to the last '}' and removes every
                        // backslash; for example xx{"a":"b\/c"} becomes {"a":"b/c"}. A body with
                        // no braces makes substring throw, which is reported as kind 2.
                        String ret = s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1).replace("\\", "");
                        retTemp = new JSONObject(ret);
                        // Success depends only on a "result" key being present, whatever its
                        // value.
                        if (retTemp.has("result")) {
                            data.putInt("kind", 1);
                            data.putInt("caseType", caseType);
                            msg.setData(data);
                            if (rethandle != null)
                                rethandle.sendMessage(msg);

                        } else {
                            if (retTemp.has("Message")) {
                                Log.e("G+", retTemp.getString("Message"));
                                data.putString("Message", retTemp.getString("Message"));
                            }
                            data.putInt("kind", 2);
                            data.putInt("caseType", caseType);
                            msg.setData(data);
                            if (rethandle != null)
                                rethandle.sendMessage(msg);
                        }
                    } else {
                        Log.e("G+", conn.getResponseMessage());
                        data.putInt("kind", 2);
                        data.putInt("caseType", caseType);
                        data.putString("Message", conn.getResponseMessage());
                        msg.setData(data);
                        if (rethandle != null)
                            rethandle.sendMessage(msg);
                    }
                } catch (Exception e) {
                    Log.e("G+", e.toString());
                    data.putInt("kind", 2);
                    data.putInt("caseType", caseType);
                    data.putString("Message", e.toString());
                    msg.setData(data);
                    if (rethandle != null)
                        rethandle.sendMessage(msg);
                }
            }
        };
        new Thread(task).start();
    }

}
